/*
 * Robolectric tests of the osservice H5WebView screen: page loading and lifecycle messages, push
 * login and logout, image slots, the camera preview, media lookup through MediaStore, permissions
 * and the device id. Each test starts the app with AppStarter and builds its own screen. Messages
 * to the page are read back as the last JavaScript the shadow web view evaluated, after js
 * advances the main looper so posted work runs.
 */
package www.osservice.net.webview;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.*;
import android.view.*;
import android.widget.*;

import comm.Application.*;
import comm.util.PrefsHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import www.vscomm.net.res.R;

@RunWith(RobolectricTestRunner.class)
public class OtherScreenTest {
	ActivityController<H5WebView> controller;
	H5WebView screen;

	@Before
	public void start() throws Exception {
		AppStarter.start();
		// Built with no intent; webView is static on H5WebView, so tests read it from the class
		// rather than from screen.
		controller = Robolectric.buildActivity(H5WebView.class).setup();
		screen = controller.get();
	}

	/**
	 * Advances virtual time by ms, then returns the last evaluated script, or the text "null" if
	 * none; with ms 0 it still runs tasks already due.
	 */
	static String js(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		return String.valueOf(shadowOf(H5WebView.webView).getLastEvaluatedJavascript());
	}

	@Test
	public void pageLoadsAndSendsBackPauseResume() {
		ShadowWebView web = shadowOf(H5WebView.webView);
		assertEquals("file:///android_asset/wbipc/index.html", web.getLastLoadedUrl());
		assertSame(screen.jsBridge, web.getJavascriptInterface("SYSJS"));
		View list = screen.findViewById(R.id.imgListLayout), splash = screen.findViewById(R.id.splashScreen);
		// Before the page finishes, the image list is invisible and the splash is shown.
		assertEquals(asList(View.INVISIBLE, View.VISIBLE), asList(list.getVisibility(), splash.getVisibility()));
		// onPageFinished is called by hand, because the shadow web view loads no page.
		web.getWebViewClient().onPageFinished(H5WebView.webView, web.getLastLoadedUrl());
		js(200);
		assertEquals(asList(View.VISIBLE, View.GONE), asList(list.getVisibility(), splash.getVisibility()));
		// Back returns false and reaches the page as a System_onBack message through
		// OSApi.message.
		assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(js(0).contains("OSApi.message('{\"func\":\"System_onBack\""));
		// pause sends System_onStop and resume sends System_onResume.
		controller.pause();
		assertTrue(js(0).contains("\"System_onStop\""));
		controller.resume();
		assertTrue(js(0).contains("\"System_onResume\""));
	}

	@Test
	public void pushLoginSendsAndSavesIdOtherStops() throws Exception {
		H5WebView.handlePushCommand("login");
		String sent = "";
		// The loop polls up to 300 times, each round a 10 ms real sleep plus 100 ms of virtual
		// time, until a System_onParam message is sent.
		for (int i = 0; i < 300 && !sent.contains("System_onParam"); i++) {
			Thread.sleep(10);
			sent = js(100);
		}
		assertTrue(AppConfig.ready);
		// The id sent to the page is also stored under pushuuid, the key AppRoot reads back at
		// start.
		assertEquals(AppConfig.pushId, PrefsHelper.getPref(screen, "pushuuid"));
		assertTrue(sent.contains("System_onParam\",\"param\":{\"pushTokenid\":\"" + AppConfig.pushId + "\"}}"));
		// logout clears AppConfig.ready and stops the push service.
		H5WebView.handlePushCommand("logout");
		js(0);
		assertFalse(AppConfig.ready);
		assertTrue(com.mob.pushsdk.MobPush.isPushStopped());
	}

	@Test
	public void imageSlots() {
		// Slot 3 at 10,20 sized 160x90 and slot 4 at 0,0 sized 80x60; slot 4's container is kept
		// to check that it survives slot 3's removal.
		screen.addImageView(3, 10, 20, 160, 90);
		screen.addImageView(4, 0, 0, 80, 60);
		ImageView image = screen.imageSlots[3].imageView;
		View other = (View) screen.imageSlots[4].imageView.getParent();
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// These static calls post to the main thread, so js(0) runs them before the checks.
		H5WebView.setImageBitmap(3, bitmap);
		H5WebView.setImageScale(3, 2f);
		js(0);
		assertSame(bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
		// moveImage sets the image's own left and top margins.
		H5WebView.moveImage(3, 5, 7);
		js(0);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) image.getLayoutParams();
		assertEquals(asList(2f, 5, 7), asList(image.getScaleX(), p.leftMargin, p.topMargin));
		// notifyRotation reports the id and angle to the page and resizes the container holding
		// the image to 300x200 at 1,2.
		H5WebView.notifyRotation(3, 90, 1, 2, 300, 200);
		assertTrue(js(0).contains("{\"func\":\"System_onSetRotation\",\"param\":{\"id\":3,\"dg\":90}}"));
		p = (RelativeLayout.LayoutParams) ((View) image.getParent()).getLayoutParams();
		assertEquals(asList(300, 200, 1, 2), asList(p.width, p.height, p.leftMargin, p.topMargin));
		H5WebView.removeImage(3);
		js(0);
		ViewGroup list = screen.findViewById(R.id.imgListLayout);
		// After removeImage, slot 3 holds no view and only slot 4's container remains in the list.
		assertEquals(asList(null, 1, other), asList(screen.imageSlots[3].imageView, list.getChildCount(), list.getChildAt(0)));
	}

	@Test
	public void cameraSendsARequestedFrame() throws Exception {
		// Camera 0 is asked for at 240x320 with onPhoto as the page callback; the check below
		// shows camera id 1 opened with a 320x240 preview, width and height swapped.
		screen.openCamera(0, 240, 320, "onPhoto");
		View preview = screen.findViewById(R.id.previewLayout);
		assertEquals(View.VISIBLE, preview.getVisibility());
		SurfaceHolder holder = screen.previewView.getHolder();
		// The surface callbacks are fired by hand because no real surface is made; afterwards the
		// camera field is set.
		for (SurfaceHolder.Callback c : shadowOf(screen.previewView).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
		// camera is private, so reflection reads it.
		Field field = H5WebView.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera.Size size = ((Camera) field.get(screen)).getParameters().getPreviewSize();
		assertEquals(asList(1, 320, 240), asList(ShadowCamera.getLastOpenedCameraId(), size.width, size.height));
		ShadowCamera camera = shadowOf((Camera) field.get(screen));
		// An NV21 frame of 320x240 takes 320*240*3/2 = 115200 bytes: a full luma plane plus
		// interleaved chroma at a quarter of the pixels.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		// Without a pending request a frame sends nothing; after requestCapture the next frame
		// reaches onPhoto as a javascript: call with a string argument.
		camera.invokePreviewCallback(frame);
		assertFalse(js(0).contains("onPhoto"));
		screen.requestCapture(240, 320);
		camera.invokePreviewCallback(frame);
		assertTrue(js(0).startsWith("javascript:onPhoto('"));
		screen.stopCameraPreview();
		// stopCameraPreview also hides the preview layout and clears previewView.
		assertEquals(asList(false, View.INVISIBLE, null), asList(camera.isPreviewing(), preview.getVisibility(), screen.previewView));
	}

	/**
	 * A test content provider registered under MediaStore.AUTHORITY: query returns the rows
	 * inserted for that exact URI, or null, and insert appends an _id and _data row, with _id
	 * counting from 1 per table, and returns the URI with that id appended.
	 */
	public static class Media extends ContentProvider {
		final Map<Uri, MatrixCursor> rows = new HashMap<>();
		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows.get(u); }
		public Uri insert(Uri u, ContentValues v) {
			MatrixCursor c = rows.computeIfAbsent(u, k -> new MatrixCursor(new String[] {"_id", "_data"}));
			// With two rows already in a table, the new row gets _id 3, and the returned URI ends
			// in /3 because getCount is read after addRow.
			c.addRow(new Object[] {c.getCount() + 1, v.get("_data")});
			return ContentUris.withAppendedId(u, c.getCount());
		}
	}

	/**
	 * Inserts a row holding only a _data path, through the screen's resolver into Media.
	 */
	Uri add(Uri table, String path) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, path);
		return screen.getContentResolver().insert(table, row);
	}

	@Test
	public void mediaPermissionsAndDeviceUuid() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// known shares its name a.aac with an indexed audio row; unknown matches no row.
		File known = new File(screen.getCacheDir(), "a.aac"), unknown = new File(screen.getCacheDir(), "b.aac");
		assertTrue(known.createNewFile() && unknown.createNewFile());
		Uri video = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/x/v.mp4");
		add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/x/c.aac");
		// Two audio rows in different folders, so the match is on file name: known's a.aac picks
		// /sdcard/y/a.aac, not c.aac.
		Uri audio = add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/y/a.aac");
		screen.playMedia(known.getPath());
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(asList(Intent.ACTION_VIEW, audio, "audio/aac"), asList(intent.getAction(), intent.getData(), intent.getType()));
		// /data/v.mp4 is not on disk, yet it still opens the v.mp4 video row, so the lookup goes
		// by name alone.
		screen.playMedia("/data/v.mp4");
		intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(asList(video, "video/mp4"), asList(intent.getData(), intent.getType()));
		// A file with no row starts nothing and is handed to the media scanner instead; neither
		// file is deleted.
		screen.playMedia(unknown.getPath());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(asList(true, true), asList(known.exists(), unknown.exists()));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(unknown.getPath()));
		assertFalse(screen.checkPermission("phoneState"));
		ShadowEnvironment.addExternalDir("sdcard");
		assertTrue(screen.checkPermission("storage"));
		// camera starts denied: checkPermission and requestPermission both answer false, and the
		// request asks only for CAMERA; after the grant both answer true.
		assertFalse(screen.checkPermission("camera") || screen.requestPermission("camera"));
		assertArrayEquals(new String[] {"android.permission.CAMERA"}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		shadowOf(screen.getApplication()).grantPermissions("android.permission.CAMERA");
		assertTrue(screen.checkPermission("camera") && screen.requestPermission("camera"));
		// getDeviceUuid returns the ANDROID_ID value as it was set.
		Settings.Secure.putString(screen.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", screen.getDeviceUuid());
	}
}
