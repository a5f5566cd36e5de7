/*
 * Robolectric tests of startup: Load opens H5WebView only while no screen from it is alive, and
 * AppRoot restores the push id saved in preferences. The first test runs in order Load, the screen
 * it opens, a second Load while that screen lives, and a third Load after the screen is destroyed,
 * so the order of those steps is what it checks.
 */
package comm.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import comm.util.PrefsHelper;
import www.vscomm.net.webview.H5WebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loadOpensTheHomePageOnceAndFinishes() throws Exception {
        Load load = AppStarter.startLoad().get();
        // 60 ms of virtual time lets Load's 50 ms post run before its started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        Intent next = shadowOf(load).getNextStartedActivity();
        assertEquals(H5WebView.class.getName(), next.getComponent().getClassName());
        assertTrue(load.isFinishing());

        ActivityController<H5WebView> controller = Robolectric.buildActivity(H5WebView.class, next).setup();
        H5WebView screen = controller.get();
        assertEquals("file:///android_asset/wbipc/index.html", shadowOf(H5WebView.webView).getLastLoadedUrl());
        // The object registered as HSJS must be the very instance the screen keeps in jsBridge.
        assertSame(screen.jsBridge, shadowOf(H5WebView.webView).getJavascriptInterface("HSJS"));

        // Built directly rather than through AppStarter, so Load's static state from the first
        // launch is kept; with the screen alive this launch finishes without starting anything.
        Load again = Robolectric.buildActivity(Load.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());

        controller.pause().stop().destroy(); // its task is gone, the process stays
        // Once the screen is destroyed, a new Load opens it again in the same process.
        Load relaunch = Robolectric.buildActivity(Load.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(H5WebView.class.getName(), shadowOf(relaunch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appRootRestoresTheSavedPushId() {
        // The Robolectric application is AppRoot; onCreate is called again after the preference is
        // written, so it reads the saved value into AppConfig.pushId.
        AppRoot app = (AppRoot) RuntimeEnvironment.getApplication();
        PrefsHelper.putPref(app, "pushuuid", "saved-id");
        app.onCreate();
        assertEquals("saved-id", AppConfig.pushId);
    }
}
