/*
 * Test helper that boots the app through its launcher activity Load. startLoad first resets
 * Load.launched, the vscomm JsBridge instance and the push helpers of both H5WebView classes by
 * reflection, then runs Load through setup. start calls startLoad, advances the main looper past
 * Load's delayed post, takes the intent Load started and builds the screen from it. Because start
 * always goes through startLoad, every start sees those fields as a fresh process would.
 */
package comm.Application;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import www.vscomm.net.webview.H5WebView;
import www.vscomm.net.webview.JsBridge;

/**
 * Starts the app as the launcher does, in a fresh process (its statics cleared): Load, its 50 ms
 * post, then the screen it opens.
 */
public class AppStarter {

    public static ActivityController<Load> startLoad() throws Exception {
        reset(Load.class, "launched", false);
        reset(JsBridge.class, "instance", null);
        reset(H5WebView.class, "mobPushHelper", null);
        reset(www.osservice.net.webview.H5WebView.class, "pushManager", null);
        return Robolectric.buildActivity(Load.class).setup();
    }

    /**
     * Sets a static field by name, private ones included; the target is null because the fields
     * are static, and a wrong name throws NoSuchFieldException.
     */
    private static void reset(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static H5WebView start() throws Exception {
        Load load = startLoad().get();
        // 60 ms of virtual time passes the 50 ms delay, so Load's start of the next activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        Intent next = shadowOf(load).getNextStartedActivity();
        return Robolectric.buildActivity(H5WebView.class, next).setup().get();
    }
}
