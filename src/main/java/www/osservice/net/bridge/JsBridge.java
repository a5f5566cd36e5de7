/*
 * A factory whose create ignores the view, web view and context it is given and returns a new
 * JsBridge on every call.
 */
package www.osservice.net.bridge;

import android.content.Context;
import android.webkit.WebView;

import www.osservice.net.webview.H5WebView;

/**
 * The object the screen registers as "SYSJS"; this version's page calls nothing on it.
 */
public class JsBridge {

    public static JsBridge create(H5WebView h5View, WebView webView, Context context) {
        return new JsBridge();
    }
}
