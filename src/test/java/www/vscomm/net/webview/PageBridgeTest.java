/*
 * Exercises the page bridge end to end under Robolectric. Activity pause and resume become page
 * scripts, the back key is swallowed, and JsBridge answers questions about the device, locale,
 * permissions, files and media. Both H5WebView activity classes must keep navigation on local
 * pages, deny camera access to web origins and cancel on certificate errors. Ringing and
 * background colour must follow bridge calls. idle and js are shared with the camera test in the
 * same package.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import comm.Application.AppStarter;
import www.vscomm.net.file.FileUtils;
import www.vscomm.net.res.R;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    /**
     * Runs every main-looper task already due without moving the clock; bridge calls that touch
     * views or start activities post there, so their assertions come after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last script the activity evaluated in the page, which is the only place its outgoing
     * messages can be observed here.
     */
    static String js() {
        return shadowOf(H5WebView.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pauseResumeReachThePageAndBackIsSwallowed() throws Exception {
        H5WebView s = AppStarter.start();
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(s);
        // Pausing the activity reaches the page as System_onStop with an empty parameter object.
        assertEquals("javaScript:System_onStop('param:{}')", js());
        in.callActivityOnResume(s);
        assertEquals("javaScript:System_onResume('param:{}')", js());
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Neither the press nor the release of back finishes the activity.
        assertFalse(s.isFinishing());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void deviceInfo() throws Exception {
        // Set before start so that checkManufacturer sees it; this name maps to code 2.
        ShadowBuild.setManufacturer("Xiaomi");
        JsBridge b = AppStarter.start().jsBridge;
        assertEquals("android", b.checkOS());
        assertEquals(2, b.checkManufacturer());
        assertEquals("de", b.getLanguage());
        // Under the de-DE qualifier and with no SIM country, the locale's region picks the row.
        assertEquals("{\"zone\":\"49\",\"code\":\"DE\",\"name\":\"Deutschland\"}", b.getLocaleInfo());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
        // Once a SIM country is present it wins over the locale, and its lower-case code comes
        // back in upper case.
        assertEquals("CN", new JSONObject(b.getLocaleInfo()).getString("code"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void localeInfoFallsBackToTheFirstRow() throws Exception {
        // The region-less fr locale matches no row, so the table's first row, code AF, is
        // returned.
        assertEquals("AF", new JSONObject(AppStarter.start().jsBridge.getLocaleInfo()).getString("code"));
    }

    @Test
    public void permissionGroups() throws Exception {
        H5WebView s = AppStarter.start();
        JsBridge b = s.jsBridge;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertFalse(b.checkPermission("phoneState"));
        app.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(b.checkPermission("phoneState"));
        // A group name the bridge does not know counts as granted.
        assertTrue(b.checkPermission("other"));
        // doPermission answers the current state and, when the group is not fully granted, starts
        // the system request for all of the group's permissions.
        assertFalse(b.doPermission("storage"));
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(s).getNextStartedActivityForResult().intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // storage needs both read and write, so with write alone both calls still answer false.
        assertFalse(b.checkPermission("storage"));
        assertFalse(b.doPermission("storage"));
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(b.checkPermission("storage"));
        assertTrue(b.doPermission("storage"));
    }

    @Test
    public void files() throws Exception {
        H5WebView s = AppStarter.start();
        JsBridge b = s.jsBridge;
        assertEquals(s.getFilesDir().getAbsolutePath(), b.getAppPath());
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/Camera", b.getPhotoPath());
        String dir = b.getAppPath() + "/a/b";
        // makePath also creates missing parents, since neither a nor b existed before this call.
        b.makePath(dir + "/sub");
        assertTrue(new File(dir + "/sub").isDirectory());
        b.writeFile(dir + "/x.jpg", "aGVsbG8=");
        // Empty Base64 text writes an empty file, which enumFiles still lists.
        b.writeFile(dir + "/y.txt", "");
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(dir, "x.jpg").toPath()));
        // writeFile does not create missing directories; it reports false instead of throwing.
        assertFalse(FileUtils.writeFile(dir + "/none/z.jpg", "aGVsbG8="));
        assertTrue(b.checkFile(dir + "/x.jpg"));
        assertFalse(b.checkFile(dir + "/z.jpg"));
        // Only x.jpg carries .jpg, and the sub directory is never listed.
        assertEquals("[\"x.jpg\"]", b.enumFiles(dir, ".jpg"));
        JSONArray all = new JSONArray(b.enumFiles(dir, "*"));
        // * lists files in no fixed order, hence the set comparison; the length check shows the
        // sub directory is left out.
        assertEquals(new HashSet<>(Arrays.asList("x.jpg", "y.txt")),
                new HashSet<>(Arrays.asList(all.getString(0), all.getString(1))));
        assertEquals(2, all.length());
    }

    @Test
    public void media() throws Exception {
        H5WebView s = AppStarter.start();
        s.jsBridge.updatePhoto();
        // The scan covers the hsnet folder under the photo path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(s.jsBridge.getPhotoPath() + "/hsnet"));
        s.jsBridge.playMediaFile("/sdcard/DCIM/Camera/hsnet/a.mp4");
        // The viewer is started through a main-looper post.
        idle();
        Intent video = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
        assertEquals("/sdcard/DCIM/Camera/hsnet/a.mp4", video.getData().getPath());
        s.jsBridge.playMediaFile("/sdcard/DCIM/Camera/hsnet/a.jpg");
        idle();
        assertEquals("image/*", shadowOf(s).getNextStartedActivity().getType());
    }

    @Test
    public void onlyTheHomeOriginKeepsTheBridgeAndDevices() throws Exception {
        H5WebView s = AppStarter.start();
        homeOriginOnly(s, H5WebView.webView);
        // The second H5WebView activity class must keep the same rules, so both go through one
        // check.
        Activity other = Robolectric.buildActivity(www.osservice.net.webview.H5WebView.class).setup().get();
        homeOriginOnly(other, www.osservice.net.webview.H5WebView.webView);
    }

    static void homeOriginOnly(Activity screen, WebView web) {
        // Both settings that widen what file URLs may reach must be off.
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs() || web.getSettings().getAllowFileAccessFromFileURLs());
        ShadowWebView sw = shadowOf(web);
        String home = sw.getLastLoadedUrl();
        // A web link is refused inside the view: the call returns true and the loaded URL stays
        // the same. The link is handed to an external viewer instead.
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/a"));
        assertEquals(home, sw.getLastLoadedUrl());
        Intent out = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/a", out.getAction() + " " + out.getDataString());
        // A page in the app's asset folder loads in the same view.
        sw.getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/wbipc/b.html");
        assertEquals("file:///android_asset/wbipc/b.html", sw.getLastLoadedUrl());
        List<String> answers = new ArrayList<>();
        // Camera access requested by a web origin is denied, while the same request from a file
        // origin is granted.
        for (String origin : new String[] {"https://example.com/", "file:///"}) {
            sw.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] r) { answers.add("grant " + origin); }
                public void deny() { answers.add("deny " + origin); }
            });
        }
        // A certificate error shows a dialog, and its positive button is expected to cancel the
        // load.
        sw.getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        }, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Answers are recorded in the order given: the two permission requests first, then the
        // certificate choice.
        assertEquals(Arrays.asList("deny https://example.com/", "grant file:///", "cancel"), answers);
    }

    @Test
    public void ringAndBackgroundColour() throws Exception {
        H5WebView s = AppStarter.start();
        JsBridge b = s.jsBridge;
        // The registered media info (1000 ms long, prepared without delay) lets the shadow player
        // prepare and start both default tones.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        DataSource ring = DataSource.toDataSource(s, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        DataSource note = DataSource.toDataSource(s, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        ShadowMediaPlayer.addMediaInfo(ring, info);
        ShadowMediaPlayer.addMediaInfo(note, info);
        b.messageRing("phone");
        ShadowMediaPlayer phone = shadowOf(b.mediaPlayer);
        assertEquals(ring, phone.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, phone.getState());
        b.messageRing("message");
        assertEquals(note, shadowOf(b.mediaPlayer).getDataSource());
        // Switching to message ends the previous player and plays the notification tone on a new
        // one.
        assertEquals(ShadowMediaPlayer.State.END, phone.getState());
        b.messageRing("");
        // Empty text stops ringing and leaves no player behind.
        assertNull(b.mediaPlayer);
        b.setWebViewBackGroundColor("#336699");
        idle();
        // The colour is applied on the main looper to the root layout with opaque alpha added, so
        // #336699 becomes 0xff336699.
        assertEquals(0xff336699, ((ColorDrawable) s.findViewById(R.id.activity_main).getBackground()).getColor());
    }
}
