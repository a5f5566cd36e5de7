package comm.Application;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import www.vscomm.net.webview.H5WebView;

/**
 * Starts the app as the launcher does, in a fresh process: Load, its 50 ms post, then the screen
 * it opens.
 */
public class AppStarter {

    public static ActivityController<Load> startLoad() throws Exception {
        Field launched = Load.class.getDeclaredField("launched");
        launched.setAccessible(true);
        launched.setBoolean(null, false);
        return Robolectric.buildActivity(Load.class).setup();
    }

    public static H5WebView start() throws Exception {
        Load load = startLoad().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        Intent next = shadowOf(load).getNextStartedActivity();
        return Robolectric.buildActivity(H5WebView.class, next).setup().get();
    }
}
