/*
 * Follows a login from the page. Push registration runs off the main thread, its id is kept in
 * AppConfig and in the pushuuid preference, and the notification channel is created. 500 ms later
 * the id is sent to the page as System_onParam. Logout stops push and clears ready, and logging in
 * again restarts it.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;

import com.mob.pushsdk.MobPush;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import comm.Application.AppConfig;
import comm.Application.AppStarter;
import comm.util.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class PushLoginTest {

    @Test
    public void loginSendsAndSavesThePushIdAndLogoutStopsPush() throws Exception {
        H5WebView screen = AppStarter.start();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        screen.jsBridge.uerLogin("login");
        main.idle();
        long deadline = System.currentTimeMillis() + 5000;
        // Registration answers on another thread and posts back, so wait up to 5 s of real time
        // until the main looper has a delayed task queued.
        while (main.getNextScheduledTaskTime().isZero() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        String id = AppConfig.pushId;
        assertNotEquals("", id);
        assertEquals(id, PrefsHelper.getPref(screen, "pushuuid"));
        assertTrue(AppConfig.ready);
        assertFalse(MobPush.isPushStopped());
        assertNotNull(screen.getSystemService(NotificationManager.class).getNotificationChannel("hsnetnotify"));

        // The id reaches the page exactly 500 ms after that post: nothing at 499 ms, then the
        // message at 500.
        main.idleFor(Duration.ofMillis(499));
        assertFalse(String.valueOf(shadowOf(H5WebView.webView).getLastEvaluatedJavascript()).contains("pushTokenid"));
        main.idleFor(Duration.ofMillis(1));
        assertEquals("javaScript:HSOSApi.message('{\"func\":\"System_onParam\",\"param\":{\"pushTokenid\":\"" + id + "\"}}')",
                shadowOf(H5WebView.webView).getLastEvaluatedJavascript());

        screen.jsBridge.uerLogin("logout");
        main.idle();
        assertFalse(AppConfig.ready);
        assertTrue(MobPush.isPushStopped());

        // Login works again after logout and restarts push.
        screen.jsBridge.uerLogin("login");
        main.idle();
        assertTrue(AppConfig.ready);
        assertFalse(MobPush.isPushStopped());
    }
}
