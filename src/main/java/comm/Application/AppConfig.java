/*
 * Keeps process-wide static settings: push id, ready flag and theme colours. applyDefaults points
 * both webview screens' start URLs at the bundled wbipc/index.html asset and rewrites the primary
 * colours and secondaryColor.
 */
package comm.Application;

import www.vscomm.net.webview.H5WebView;

public class AppConfig {
    public static String pushId = "";
    public static boolean ready = false;
    public static String primaryColor="#2a5aaf";
    public static int primaryColorValue=0x2a5aaf;
    public static String secondaryColor="#2a5aaf";
    public static int secondaryColorValue=0x2a5aaf;

    public static void applyDefaults() {
        H5WebView.homeUrl = "file:///android_asset/wbipc/index.html";
        www.osservice.net.webview.H5WebView.url = "file:///android_asset/wbipc/index.html";
        primaryColor="#2a5aaf";
        primaryColorValue=0x2a5aaf;
        secondaryColor="#2a5aaf";
    }

}
