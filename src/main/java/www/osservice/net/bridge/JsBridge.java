package www.osservice.net.bridge;

import android.content.Context;
import android.webkit.WebView;

import www.osservice.net.webview.H5WebView;

/**
 * The object the screen registers as "SYSJS"; it holds the screen, its WebView and its context.
 */
public class JsBridge {
    private final H5WebView h5View;
    private final WebView webView;
    private final Context context;

    private JsBridge(H5WebView h5View, WebView webView, Context context) {
        this.h5View = h5View;
        this.webView = webView;
        this.context = context;
    }

    public static JsBridge create(H5WebView h5View, WebView webView, Context context) {
        return new JsBridge(h5View, webView, context);
    }
}
