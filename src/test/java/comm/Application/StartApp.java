/*
 * Runs AppStarter.start and prints the screen's class, the last URL its web view loaded, and
 * whether an HSJS interface is registered. It asserts nothing, so it passes whenever startup
 * finishes without throwing.
 */
package comm.Application;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import www.vscomm.net.webview.H5WebView;

/**
 * The start example (README): Robolectric hosts the app; this starts it from its launcher and
 * prints the screen that comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        H5WebView screen = AppStarter.start();
        System.out.println("resumed activity: " + screen.getClass().getSimpleName());
        // webView is a static field of H5WebView, so it is read from the class rather than from
        // screen.
        System.out.println("loaded URL: " + shadowOf(H5WebView.webView).getLastLoadedUrl());
        System.out.println("JS interface: " + (shadowOf(H5WebView.webView).getJavascriptInterface("HSJS") != null ? "HSJS" : "none"));
    }
}
