/*
 * An activity that hosts one full-screen WebView on homeUrl and exposes a JsBridge to it under the
 * name "HSJS". The page drives native features through it: overlay image views, a small
 * front-camera preview, permission checks and push registration. The static fields webView,
 * instance and uiHandler are set in onCreate. Static entry points called from other threads use
 * them to move work onto the UI thread, either as posted Runnables or as numbered Messages that
 * dispatchMessage routes. Camera frames and push IDs go back to the page through
 * evaluateJavascript, so onCreate must have run before any static helper is called.
 */
package www.vscomm.net.webview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.mob.MobSDK;
import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.MobPushReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import comm.Application.AppConfig;
import comm.util.AppInitializer;
import comm.util.CountryCodes;
import comm.util.PrefsHelper;
import www.vscomm.net.ble.BLECFG;
import www.vscomm.net.file.FileUtils;
import www.vscomm.net.res.R;

public class H5WebView extends Activity {

	/**
	 * Static so that MobPushHelper and the static helpers can reach the page; onCreate assigns it
	 * and replaces it if the activity is created again.
	 */
	public static WebView webView;
	public static String homeUrl;
	public JsBridge jsBridge;
	public static H5WebView instance = null;
	NotificationManager notificationManager;
	

	/**
	 * Created lazily by the first handleLoginAction call and then reused, so push init state in
	 * started survives later login and logout calls.
	 */
	static MobPushHelper mobPushHelper = null;
	
	/**
	 * Wraps MobPush start and stop around the shared AppConfig.ready flag, which records whether
	 * push is currently meant to be running.
	 */
	public static class MobPushHelper {
		boolean started = false;
		/**
		 * Last registration ID sent to the page; it starts empty so the first non-empty ID is
		 * always delivered, and an unchanged ID is never sent twice.
		 */
		String lastPushToken = "";
		Context context = null;
		final MobPushCallback<String> registrationCallback = new MobPushCallback<String>() {

			public void handleRegistrationId(String registrationId) {
				Log.e("MobPush", "getRegistrationId:" + registrationId);
				// Only a changed ID is stored under "pushuuid" and triggers restartPush, and the
				// restart happens only if push is already marked ready.
				if (!AppConfig.pushId.equals(registrationId)) {
					AppConfig.pushId = registrationId;
					PrefsHelper.putPref(context, "pushuuid", registrationId);
					if (AppConfig.ready)
						MobPush.restartPush();
				}
				// Runs on the UI thread after 500 ms, because WebView calls such as
				// evaluateJavascript must be made on the thread that owns the view.
				H5WebView.uiHandler.postDelayed(new Runnable() {
					public void run() {
						if (!lastPushToken.equals(AppConfig.pushId)) {
							lastPushToken = AppConfig.pushId;
							// Builds {"func":"System_onParam","param":{"pushTokenid":<id>}} and
							// passes its text as a single-quoted string argument to
							// HSOSApi.message.
							JSONObject dataContent = new JSONObject();
							JSONObject dataParam = new JSONObject();

							try {
								dataParam.put("pushTokenid", AppConfig.pushId);
								dataContent.put("func", "System_onParam");
								dataContent.put("param", dataParam);
								H5WebView.webView.evaluateJavascript("javaScript:HSOSApi.message('" + dataContent.toString() + "')", null);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, 500);
			}

			@Override
			public void onCallback(String o) {
				handleRegistrationId(o);
			}
		};

		/**
		 * Logs push related events.
		 */
		final MobPushReceiver pushReceiver = new MobPushReceiver() {
			@Override
			public void onCustomMessageReceive(Context context, MobPushCustomMessage message) {
				Log.e("MobPush", "onCustomMessageReceive=" + message.toString());
			}

			@Override
			public void onNotifyMessageReceive(Context context, MobPushNotifyMessage message) {
				Log.e("MobPush", "onNotifyMessageReceive=" + message.toString());
				try {
					// The notification text is parsed as JSON only to log it again; a parse
					// failure is printed and otherwise ignored.
					JSONObject reader = new JSONObject(message.toString());
					Log.e("MobPush", reader.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNotifyMessageOpenedReceive(Context context, MobPushNotifyMessage message) {
				Log.e("MobPush", "MessageOpenedReceive=" + message.toString());
			}

			@Override
			public void onTagsCallback(Context context, String[] tags, int operation, int errorCode) {
				Log.e("MobPush", "onTagsCallback=" + tags.toString());
			}

			@Override
			public void onAliasCallback(Context context, String alias, int operation, int errorCode) {
				Log.e("MobPush", "onAliasCallback=" + alias);
			}

		};

		public MobPushHelper(Context context) {
			this.context = context;
		}

		/**
		 * The first call creates the high-importance channel "hsnetnotify" and starts SDK init on
		 * a background thread. Later calls call restartPush only when stop has cleared
		 * AppConfig.ready. This depends on H5WebView.instance already holding the activity,
		 * because the notificationManager comes from it.
		 */
		public void start() {
			if (!started) {
				started = true;
				String channelId = "hsnetnotify";
				CharSequence channelName = "Default Channel";
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
				notificationChannel.setDescription("this is default channel!");
				H5WebView.instance.notificationManager.createNotificationChannel(notificationChannel);

				Log.e("MobPush", "Runnable");
				// SDK init runs off the calling thread; the registration ID arrives later through
				// registrationCallback, not before start returns.
				new Thread(new Runnable() {
					public void run() {
						Log.e("MobPush", "SDK_VERSION_NAME=" + MobSDK.SDK_VERSION_NAME);
						MobSDK.init(context);
						MobSDK.submitPolicyGrantResult(true);
						// 支持在通知栏显示小红点
						MobPush.setShowBadge(true);
						// 设置通知的图标（app的icon）
						MobPush.setNotifyIcon(R.drawable.appicon_hsnet);
						Log.e("MobPush", "getRegistrationId:" + registrationCallback);
						// 获取得到RegistrationId后通过回调传回客户端
						MobPush.getRegistrationId(registrationCallback);
						// 增加监听，SDK会接收到与push相关的事件
						MobPush.addPushReceiver(pushReceiver);
					}
				}).start();
				Log.e("MobPush", "Runnable end");
			} else {
				if (!AppConfig.ready)
					MobPush.restartPush();
			}
			// Set at once, before the background init finishes. So when the first ID arrives and
			// differs from the stored one, handleRegistrationId sees ready as true and calls
			// restartPush.
			AppConfig.ready = true;
		}

		/**
		 * Acts only while ready is true, so repeated logouts call stopPush just once until the
		 * next start.
		 */
		public void stop() {
			if (AppConfig.ready) {
				AppConfig.ready = false;
				MobPush.stopPush();
			}
		}
	}

	static {
		// Loads the native library "hsnet" the first time the class is loaded, before any instance
		// exists.
		System.loadLibrary("hsnet");
	}

	public BLECFG bleConfig = null;
	/**
	 * Created in onCreate on the main thread; every static helper posts to it, so calling them
	 * before onCreate throws a NullPointerException.
	 */
	static public Handler uiHandler;

	private Context context;
	/**
	 * Name of the page's JavaScript function that receives each captured preview frame as Base64
	 * JPEG; startCameraPreview sets it.
	 */
	private String jsCallback;

	private int pendingCount = 0;
	private int pendingIndex = 0;

	/**
	 * Overlay image slots indexed by channel number 0 to 255. An index outside that range throws,
	 * and a slot is null until addImageView fills it and again after removeImageView.
	 */
	ImageView imageViews[] = new ImageView[256];

	String[] mimeTypes = {"video/mpeg", "image/jpeg"};

	final boolean debugMode = false;

	private boolean previewEnabled = false;
	private String pendingUrl = "";
	private String pendingTitle = "";

	int loadCount = 0;



	SurfaceView previewView = null;
	private Camera camera = null;

	/**
	 * requestCapture sets this and the camera preview callback reads it; it is cleared after one
	 * frame, so each request yields exactly one image.
	 */
	private boolean captureRequested = false;

	ImageView previewImage = null;

	/**
	 * Defaults of 240x320. They are also the thresholds the preview callback uses to choose
	 * between sending the whole frame, a crop or a scaled copy.
	 */
	private int minWidth = 240, minHeight = 320;
	private int targetWidth = minWidth, targetHeight = minHeight;

	/**
	 * Message code 38 makes dispatchMessage call removeImageView on the UI thread, whatever thread
	 * this is called from.
	 */
	public static void postRemoveImage(final int index) {
		Message msg = uiHandler.obtainMessage();
		msg.arg1 = index;
		msg.what = 38;
		uiHandler.sendMessage(msg);

	}

	/**
	 * The Rect is packed as (x, y, w, h), so its right and bottom fields carry the width and
	 * height; setImageOrientation reads them back the same way under code 39.
	 */
	public static void sendImageRect(int index, int angle, int x, int y, int w, int h) {
		Message msg = uiHandler.obtainMessage();
		msg.arg1 = index;
		msg.arg2 = angle;
		msg.obj = new Rect(x, y, w, h);
		msg.what = 39;
		uiHandler.sendMessage(msg);

	}

	/**
	 * Posted to the UI thread; the slot must already exist through addImageView, or the Runnable
	 * throws there.
	 */
	public static void setImageBitmap(final int index, final Bitmap bitmap) {
		uiHandler.post(new Runnable() {
			public void run() {
				instance.imageViews[index].setImageBitmap(bitmap);
			}
		});
	}


	/**
	 * The preview is fixed at 320x240 NV21 with a 90 degree display rotation, and
	 * continuous-picture focus is used only if the device lists it. Frames are ignored until a
	 * capture is requested.
	 */
	private void openCamera(SurfaceHolder holder, final int dw, final int dh) {
		// Open and Configure Camera
		camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);

		List<Camera.Size> pSize = camera.getParameters().getSupportedPreviewSizes();
		for (int j = 0; j < pSize.size(); j++) {
			Log.e("loadCamera", pSize.get(j).width + "=" + pSize.get(j).height);
		}

		Camera.Parameters parameters = camera.getParameters();
		int width = 320, height = 240;
		Log.e("loadCamera", width + "==" + height + " @ ");
		parameters.setPreviewFormat(ImageFormat.NV21);
		parameters.setPictureSize(width, height);
		parameters.setPreviewSize(width, height);
		camera.setDisplayOrientation(90);
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		camera.cancelAutoFocus();

		camera.setParameters(parameters);
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		camera.setPreviewCallback(new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera camera) {
				if (!captureRequested)
					return;

				Camera.Size size = camera.getParameters().getPreviewSize();
				int imageFormat = ImageFormat.NV21;
				// Rotating swaps the frame's dimensions, so the YuvImage is built as size.height
				// wide by size.width tall: 240x320 for the 320x240 preview.
				data = H5WebView.rotateNv21(data, size.width, size.height);

				YuvImage image = new YuvImage(data, imageFormat, size.height, size.width, null);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				String encodedPhoto = null;
				Rect rectImage = null;
				// Three cases. A target of at least 240x320 sends the whole 240x320 frame at
				// quality 65. A target 240 wide but shorter, such as 240x180, crops a centred band
				// from row (320-180)/2 = 70 to 250. Any other target, such as 120x160, has the
				// full JPEG decoded, scaled to 120x160, re-encoded at quality 80 and also shown in
				// previewImage.
				if (targetWidth >= minWidth && targetHeight >= minHeight) {
					rectImage = new Rect(0, 0, size.height, size.width);
					image.compressToJpeg(rectImage, 65, stream);
					encodedPhoto = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
				} else {
					if (targetWidth == minWidth) {
						rectImage = new Rect(0, (size.width - targetHeight) / 2, size.height, (size.width - targetHeight) / 2 + targetHeight);
						image.compressToJpeg(rectImage, 65, stream);
						encodedPhoto = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
					} else {
						rectImage = new Rect(0, 0, size.height, size.width);
						image.compressToJpeg(rectImage, 65, stream);
						ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
						Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.toByteArray().length);
						bmp = Bitmap.createScaledBitmap(bmp, targetWidth, targetHeight, true);
						bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream1);
						previewImage.setImageBitmap(bmp);
						encodedPhoto = Base64.encodeToString(stream1.toByteArray(), Base64.NO_WRAP);

					}
				}

				// Cleared before the callback is sent, so the frames that follow are skipped until
				// requestCapture is called again.
				captureRequested = false;
				// NO_WRAP Base64 contains no quotes or line breaks, so it can sit inside the
				// single-quoted JavaScript argument as it is.
				H5WebView.webView.evaluateJavascript("javascript:" + jsCallback + "('" + encodedPhoto + "')", new ValueCallback<String>() {
					public void onReceiveValue(String result) {
					}
				});
			}
		});


		camera.startPreview();
		Log.e("TAG", "openCamera");
	}


	/**
	 * Does nothing below API 23. Otherwise it sets or clears only the light-status-bar bit, which
	 * gives dark icons on a light bar, and writes the flags back only when they actually changed.
	 * XOR clears the bit because that branch runs only when the bit is known to be set.
	 */
	private static void setImmersive(Window window, boolean immersive) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		View decor = window.getDecorView();

		final int flags = decor.getSystemUiVisibility();
		int newFlags = flags;
		// Add or remove the light status bar flag.
		if (immersive && (flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == 0) {
			newFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else if (!immersive && (flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0) {
			newFlags ^= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}

		if (flags != newFlags) {
			decor.setSystemUiVisibility(newFlags);
		}

	}


	/**
	 * Copies the Y plane column by column, which transposes it, then copies the VU plane in column
	 * pairs over height/2 rows, and finally reverses the result. A width x height input becomes a
	 * height-wide, width-tall frame of the same byte length, so 320x240 in gives 240x320 out. The
	 * input must hold at least width*height*3/2 bytes. Zero sizes give an empty array.
	 */
	public static byte[] rotateNv21(byte[] inputData, int width, int height) {
		int y_size = width * height;
		byte[] rotatedData = new byte[y_size * 3 / 2];

		int wh;
		if (width == 0 && height == 0) {
			y_size = 0;
			wh = 0;
		} else {
			wh = height >> 1; // height / 2
		}
		int y_index = 0;
		// Y: transpose rows and columns
		for (int i = 0; i < width; i++) {
			int nPos = 0;
			for (int j = 0; j < height; j++) {
				rotatedData[y_index] = inputData[nPos + i];
				y_index++;
				nPos += width;
			}
		}
		// VU: transpose the interleaved pairs
		for (int i = 0; i < width; i += 2) {
			int nPos = y_size;
			for (int j = 0; j < wh; j++) {
				int pos = nPos + i;
				rotatedData[y_index] = inputData[pos];
				rotatedData[y_index + 1] = inputData[pos + 1];
				y_index += 2;
				nPos += width;
			}
		}
		// the transpose followed by a 180 degree turn gives the 90 degree rotation
		rotatedData = reverseNv21(rotatedData, width, height);
		return rotatedData;
	}

	/**
	 * Reverses the Y bytes and the order of the VU pairs while keeping V before U in each pair, so
	 * the output is still valid NV21. For a 2x2 frame, Y bytes a,b,c,d become d,c,b,a and its
	 * single VU pair is unchanged.
	 */
	private static byte[] reverseNv21(byte[] inputData, int width, int height) {
		int nlenY = width * height;
		int nLen = nlenY * 3 / 2;
		byte[] outputData = new byte[nLen];
		int index = 0;
		// Y分量逆置
		for (int i = nlenY - 1; i >= 0; i--) {
			outputData[index++] = inputData[i];
		}
		// VU pairs in reverse order, keeping the byte order within each pair
		for (int nPos = nLen - 1; nPos >= nlenY; nPos -= 2) {
			outputData[index++] = inputData[nPos - 1];
			outputData[index++] = inputData[nPos];
		}

		return outputData;

	}

	/**
	 * Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB; any other text makes it throw
	 * inside the posted Runnable on the UI thread.
	 */
	public static void setBackgroundColorHex(final String hex) {
		uiHandler.post(new Runnable() {
			public void run() {
				instance.findViewById(R.id.activity_main).setBackgroundColor(Color.parseColor(hex));
			}
		});

	}

	/**
	 * The helper is created on the calling thread with the activity's context. On the UI thread,
	 * "login" starts push and any other non-null action stops it; a null action throws in the
	 * Runnable.
	 */
	public static void handleLoginAction(final String action) {
        if (mobPushHelper == null)
            mobPushHelper = new MobPushHelper(instance.context);
        uiHandler.post(new Runnable() {
            public void run() {
                if (action.equals("login"))
                    mobPushHelper.start();
                else
                    mobPushHelper.stop();

            }
        });

	}

	/**
	 * Permission groups named by the page; hasPermissionGroup and requestPermissionGroup map the
	 * strings "mic", "location", "storage", "camera" and "phoneState" to these arrays.
	 */
	private final String[] micPermissions = {Manifest.permission.RECORD_AUDIO};
	private final String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
	private final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private final String[] cameraPermissions = {Manifest.permission.CAMERA};
	private final String[] phonePermissions = {Manifest.permission.READ_PHONE_STATE};

	/**
	 * Configures settings and clients, then loads homeUrl, so homeUrl must be set before onCreate
	 * runs. Where a setting is written twice, the later call wins, so file URLs end up with
	 * file-from-file access turned off.
	 */
	private void setupWebView() {
		final WebSettings webSettings = webView.getSettings();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(true);
			Log.e("tag", "setAllowFileAccessFromFileURLs");
		}

		webSettings.setJavaScriptEnabled(true); // 支持js
		webSettings.setUseWideViewPort(true); // 将图片调整到适合webView的大小
		webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
		webSettings.setSupportZoom(true); // 支持缩放，默认为true。是下面那个的前提。
		webSettings.setBuiltInZoomControls(true); // 设置内置的缩放控件。若为false，则该WebView不可缩放
		webSettings.setDisplayZoomControls(false); // 隐藏原生的缩放控件
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 默认缓存模式
		webSettings.setAllowFileAccess(true); // 设置可以访问文件
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
		webSettings.setLoadsImagesAutomatically(true); // 支持自动加载图片
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(false);

		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				String msg = consoleMessage.message();
				int lineIndex = consoleMessage.lineNumber();
				String lineSource = consoleMessage.sourceId();
				final String sep = "---------------------------------------------------------------";
				Log.i("[HTML]", sep);
				Log.i("[HTML] " + lineIndex, String.format(" %s", lineSource));
				Log.i("[HTML] ", String.format(" %s", msg));
				return super.onConsoleMessage(consoleMessage);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}


			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (isHomeOrigin(request.getOrigin()))
						request.grant(request.getResources());
					else
						request.deny();
				}
			}
		});

		// 设置 WebViewClient
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
			}

			@Override
			public void onPageStarted(WebView view, final String url, Bitmap favicon) {
				Log.e("HSNetUsr", "onPageStarted: " + url);
			}

			// Both dialog buttons call cancel, so a page with a certificate error never continues
			// loading whichever button is pressed.
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setMessage("SSL认证失败");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();  // 拒绝证书
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();  // 拒绝证书
					}
				});
				builder.create().show();
			}

			// Returns true in both branches, so the WebView never follows a link by itself.
			// Same-origin URLs are loaded explicitly with loadUrl, and an external URL with no app
			// to handle it is silently dropped.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("HSNetUsr", "shouldOverrideUrlLoading: " + url);
				// Pages outside the home page's origin open in the browser, without the bridge.
				if (!isHomeOrigin(Uri.parse(url))) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException ignored) {
					}
					return true;
				}
				view.loadUrl(url);
				return true;
			}


		});

		webView.loadUrl(homeUrl);
	}

	/** Whether uri has the home page's scheme and host, the only origin given the bridge and devices. */
	static boolean isHomeOrigin(Uri uri) {
		Uri home = Uri.parse(homeUrl);
		return TextUtils.equals(uri.getScheme(), home.getScheme()) && TextUtils.equals(uri.getAuthority(), home.getAuthority());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		instance = this;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		try {
			AppInitializer.init(this);
			setImmersive(window, true);

			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		} catch (Exception e) {
		}

		this.setContentView(R.layout.h5webview);
		context = this;
		webView = this.findViewById(R.id.h5webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// A Handler built with no arguments binds to the current thread's looper; this is the main
		// thread here, so every message is handled on the UI thread.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				// Forwards to this class's own dispatchMessage, which routes by message code.
				H5WebView.this.dispatchMessage(msg);

			}
		};
		jsBridge = JsBridge.getInstance(this, webView, this);
		// Makes the bridge callable from page JavaScript as the global object HSJS.
		webView.addJavascriptInterface(jsBridge, "HSJS");
		setupWebView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		// Removes the closing animation by passing zero for both transition resources.
		super.finish();
		overridePendingTransition(0, 0);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean value = super.onTouchEvent(event);
		final int action = event.getAction();
		switch (action) {

		}
		return value;
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			}

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/**
	 * A group name that is not listed counts as granted. Otherwise the result is true only when
	 * every permission in the group is granted, and it starts false, so it can become true only
	 * through the API 23+ check.
	 */
	public boolean hasPermissionGroup(String group) {
		Log.i("checkPermission", group);
		String[] perArray = null;

		if (group.equals("storage")) {
			perArray = storagePermissions;
		} else if (group.equals("mic")) {
			perArray = micPermissions;
		} else if (group.equals("location")) {
			perArray = locationPermissions;
		} else if (group.equals("camera")) {
			perArray = cameraPermissions;
		} else if (group.equals("phoneState")) {
			perArray = phonePermissions;
		} else
			return true;

		boolean r = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (int i = 0; i < perArray.length; i++) {
				final int cp = this.context.checkSelfPermission(perArray[i]);
				r = cp == PackageManager.PERMISSION_GRANTED;
				if (!r)
					break;
			}
		}
		return r;
	}

	public String getDeviceInfo() {
		return CountryCodes.getCountryJson(context);
	}


	/**
	 * Returns true only when every permission in the group is already granted. At the first
	 * missing one it requests the whole group with code 111 and returns false, so the outcome
	 * arrives later through onRequestPermissionsResult.
	 */
	public boolean requestPermissionGroup(String group) {
		String[] perArray = null;

		if (group.equals("storage")) {
			perArray = storagePermissions;
		} else if (group.equals("mic")) {
			perArray = micPermissions;
		} else if (group.equals("location")) {
			perArray = locationPermissions;
		} else if (group.equals("camera")) {
			perArray = cameraPermissions;
		} else if (group.equals("phoneState")) {
			perArray = phonePermissions;
		} else
			return true;

		boolean r = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (int i = 0; i < perArray.length; i++) {
				final int cp = this.context.checkSelfPermission(perArray[i]);
				if (cp != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, perArray, 111);
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS);
					r = false;
					break;
				} else
					r = true;
			}
		}
		return r;
	}


	/**
	 * On API 17 and up this is the full display size, system bars included; it returns -1 when no
	 * WindowManager is available.
	 */
	public int getScreenWidth() {
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) {
			return -1;
		} else {
			Point size = new Point();
			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				wm.getDefaultDisplay().getRealSize(size);
			} else {
				wm.getDefaultDisplay().getSize(size);
			}
			return size.x;
		}
	}

	public int getScreenHeight() {
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) {
			return -1;
		} else {
			Point size = new Point();
			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				wm.getDefaultDisplay().getRealSize(size);
			} else {
				wm.getDefaultDisplay().getSize(size);
			}
			return size.y;
		}
	}


	/**
	 * Does nothing while a preview already exists. The frame is 2/5 of the screen width capped at
	 * 640, with a 4:3 portrait height, placed 20 px from the right and height/12 from the top. For
	 * a 1080 px wide screen that is 432x576. The camera opens only once the surface is created.
	 */
	public int startCameraPreview(int type, final int targetW, final int targetH, String callback) {
		if (previewView != null)
			return 0;
		targetWidth = targetW;
		targetHeight = targetH;
		jsCallback = callback;

		RelativeLayout previewFrame = findViewById(R.id.cameraFrame);
		previewView = new SurfaceView(this);
		RelativeLayout view = findViewById(R.id.parentPanel);
		previewFrame.addView(previewView);
		int height = getScreenHeight();
		int width = getScreenWidth();

		int w = width * 2 / 5;
		if (w > 640)
			w = 640;
		int h = w * 320 / 240;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
		layoutParams.leftMargin = width - w - 20;
		layoutParams.topMargin = height / 12;

		previewFrame.setLayoutParams(layoutParams);
		previewImage = new ImageView(this);
		previewImage.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
		previewFrame.addView(previewImage);
		previewFrame.setVisibility(View.VISIBLE);


		previewView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				Log.i("loadCamera", "surfaceChanged");
				// Restarts the preview on the camera opened in surfaceCreated, which always runs
				// before surfaceChanged.
				camera.stopPreview();
				camera.startPreview();
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.i("loadCamera", "surfaceCreated");
				openCamera(holder, targetW, targetH);
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {

				Log.i("loadCamera", "surfaceDestroyed");
				// Runs when the SurfaceView leaves the layout, for example through stopCamera, and
				// releases the camera there; the next preview opens a new one.
				camera.release();
				camera = null;

			}
		});

		return 0;
	}

	/**
	 * The frame callback is cleared before teardown so no capture runs while the views are
	 * removed. Clearing previewView lets startCameraPreview build a new preview.
	 */
	public void stopCamera() {
		if (previewView != null) {
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.stopPreview();
			}
			RelativeLayout previewFrame = findViewById(R.id.cameraFrame);
			previewFrame.removeView(previewView);
			previewFrame.removeView(previewImage);
			previewFrame.setVisibility(View.INVISIBLE);
			previewView = null;
		}
	}

	/**
	 * Asks for the next preview frame; the given size picks the crop or scale case in the frame
	 * callback, so for example 240x180 yields a centred crop.
	 */
	public void requestCapture(int capWidth, int capHeight) {
		targetWidth = capWidth;
		targetHeight = capHeight;
		captureRequested = true;
	}

	/**
	 * Asks the media scanner to index the hsnet folder under the camera directory, so gallery apps
	 * see saved photos and videos.
	 */
	public void scanMediaFiles() {
		MediaScannerConnection.scanFile(this, new String[]{FileUtils.cameraDirectory() + "/hsnet"}, new String[]{"image/jpeg", "video/mp4"}, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(final String s, Uri uri) {
				Log.i("updatePhoto", "onScanCompleted" + s);
			}
		});
	}

	/* H5Callbacks */

	public void addImageView(final int index, int x, int y, int w, int h) {
		// Wraps the image in a black frame of w x h placed at (x, y). The frame is added at index
		// 0 of parentPanel so it draws behind that panel's other children. The slot is overwritten
		// without removing any view it held before.
		ImageView imgView = new ImageView(this);
		RelativeLayout frameLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, h);
		p.topMargin = y;
		p.leftMargin = x;
		frameLayout.setLayoutParams(p);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		imgView.setLayoutParams(lp);
		frameLayout.addView(imgView);
		frameLayout.setBackgroundColor(Color.parseColor("#000000"));
		RelativeLayout view = findViewById(R.id.parentPanel);
		view.addView(frameLayout, 0);
		imageViews[index] = imgView;
	}

	/**
	 * Angle 90 requests landscape with a stretched image, and any other angle requests portrait
	 * with a centred fit. For example, sendImageRect(3, 90, 0, 100, 640, 360) gives a 640x360
	 * frame at left 0, top 100.
	 */
	public void setImageOrientation(int index, int angle, Rect rect) {
		if (angle == 90) {
			H5WebView.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			imageViews[index].setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			H5WebView.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			imageViews[index].setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		RelativeLayout frameLayout = (RelativeLayout) imageViews[index].getParent();
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(rect.right, rect.bottom);
		p.topMargin = rect.top;
		p.leftMargin = rect.left;
		frameLayout.setLayoutParams(p);

	}

	/**
	 * Encodes the slot's bitmap as a quality-100 JPEG in Base64 for the named callback. An empty
	 * slot or a drawable that is not a bitmap is only logged, and the callback is not called.
	 */
	public void captureImage(final int channel, final String callback) {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			((BitmapDrawable) this.imageViews[channel].getDrawable()).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			String encodedPhoto = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
			webView.evaluateJavascript("javascript:" + callback + "('" + encodedPhoto + "')", new ValueCallback<String>() {
				public void onReceiveValue(String result) {
				}
			});
		} catch (Exception e) {
			Log.i("capturePhoto", "" + e.toString());
		}
	}

	/**
	 * Any ".mp4" after the first character selects a video viewer, otherwise an image viewer is
	 * used; a name starting with ".mp4" counts as an image. A missing viewer app is ignored.
	 */
	public void openMedia(String fileName) {
		try {
			Intent intent;
			Uri uri = Uri.parse(fileName);
			Log.e("TAG=jpeg", uri.toString());
			if (fileName.lastIndexOf(".mp4") > 0) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(uri, "video/*");
			} else {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory("android.intent.category.DEFAULT");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(uri, "image/*");
			}
			startActivity(intent);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Removes the wrapper frame made by addImageView; the slot is then null, so later calls for
	 * that index fail until it is added again.
	 */
	public void removeImageView(final int index) {
		RelativeLayout view = findViewById(R.id.parentPanel);
		view.removeView((View) imageViews[index].getParent());
		imageViews[index] = null;
	}


	/**
	 * Codes: 0 logs the String in obj, 38 removes a slot, 39 applies a packed rect, 40 sets the
	 * background from a hex String in obj, and 41 captures slot arg1 for the callback named in
	 * obj. Other codes are ignored.
	 */
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
			case 0:
				Log.i("handler", (String) (msg.obj));
				break;
			case 38://removeImageView
				removeImageView(msg.arg1);
				break;
			case 39://ChannelRect
				setImageOrientation(msg.arg1, msg.arg2, (Rect) msg.obj);
				break;
			case 40:
				findViewById(R.id.activity_main).setBackgroundColor(Color.parseColor((String) msg.obj));
				break;
			case 41:
				captureImage(msg.arg1, (String) msg.obj);
				break;
			default:
				break;
		}

	}


	@Override
	protected void onPause() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		}
		// The page is told through System_onStop after the superclass pause completes.
		super.onPause();
		webView.evaluateJavascript("javaScript:System_onStop('param:{}')", null);
		Log.e("APPStatus", "onPause");
	}


	@Override
	protected void onResume() {
		Log.e("APPStatus", "onResume");

		super.onResume();
		// System_onResume runs after the superclass resume, so the page hears of each resume
		// following its pause notice.
		webView.evaluateJavascript("javaScript:System_onResume('param:{}')", null);

	}


}
