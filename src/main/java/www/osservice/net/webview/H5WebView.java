/*
 * Hosts one full-screen WebView page and gives it native features: a bridge object registered as
 * "SYSJS", overlay image slots drawn over the page, a front-camera preview that returns JPEG
 * frames as Base64, media playback through the media store, runtime permission checks and push
 * registration. Native code talks to the page by calling OSApi.message through evaluateJavascript
 * with a JSON string shaped {func, param}. The static fields webView, url, handler and instance
 * are shared by the static entry points, which post their work to handler so that view changes run
 * on the main thread. url is read in onCreate, so it must be set before the activity starts. An
 * image slot must be created by addImageView before any other image method uses the same id.
 */
package www.osservice.net.webview;

import www.vscomm.net.res.R;

import www.osservice.net.bridge.JsBridge;

import comm.Application.AppConfig;

import androidx.core.app.ActivityCompat;

import www.osservice.net.storage.StorageAccess;

import www.osservice.net.util.DeviceId;
import comm.util.PrefsHelper;
import comm.util.AppInitializer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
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
import android.provider.MediaStore;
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

import com.mob.MobSDK;
import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushCallback;
import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.MobPushReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.ble.BLECFG;
import www.osservice.net.jni.Native;

/**
 * Only one activity is assumed: the static fields always point at the most recently created
 * instance and its WebView.
 */
public class H5WebView extends Activity {//自定义显示页面
	
	private int index = 0;
	private int count = 0;
	/**
	 * Static so that the static helpers and PushManager can send messages to the page without
	 * holding an activity reference.
	 */
	public static WebView webView;
	public static String url;
	/**
	 * Null until onCreate, so any static post made before the activity exists throws
	 * NullPointerException.
	 */
	public static Handler handler;
	public JsBridge jsBridge ;
	public BLECFG bleConfig = null;
	/**
	 * Set at the start of onCreate; the static methods dereference it directly.
	 */
	public static H5WebView instance = null;
	static boolean initialized = false;
	/**
	 * Holds one overlay image: the view and a separate copy of its starting layout params, which
	 * setImageScale restores when zoom returns to 1.
	 */
	public class ImageHolder
	{
		ImageHolder(){Log.e("ImageObj","ImageObj");}
		public ImageView imageView;
		public RelativeLayout.LayoutParams layoutParams;
	}
	/**
	 * Indexed by the id the page passes, so ids must lie in 0..255 or the access throws. A slot
	 * stays null until addImageView fills it.
	 */
	ImageHolder[] imageSlots = new ImageHolder[256];

	/**
	 * Posts the removal to the main thread. The slot must already exist there, or removeImageView
	 * throws.
	 */
	public static void removeImage(int id) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance.removeImageView(id);
			}
		});
	}
	String[] mimeTypes = { "video/mpeg", "image/jpeg" };

	/**
	 * Takes an NV21-style buffer, width*height luma bytes followed by interleaved chroma pairs,
	 * and turns it 180°. Luma is copied back to front. Chroma pairs are copied in reverse
	 * sequence, but each pair keeps its byte order, so every pair stays with its 2x2 luma block.
	 * For 4x2: yuv2[0]=yuv[7]; chroma runs yuv2[8..11] = yuv[10], yuv[11], yuv[8], yuv[9].
	 */
	private static byte[]  rotateYuv(byte[] yuv,int imageWidth, int imageHeight )
	{
		int i = 0;
		int count = 0;

		byte[] yuv2 = new byte[imageWidth*imageHeight*3/2];

		for(i = imageWidth * imageHeight-1;i>=0;i-- ){
			yuv2[count] = yuv[i];
			count++;
		}

		for (i = imageWidth * imageHeight*3/2 - 1; i >= imageWidth * imageHeight ; i -= 2) {
			yuv2[count] = yuv[i-1];						//u,v 位置交换
			count++;
			yuv2[count] = yuv[i];
			count++;
		}


		return yuv2;

	}
	/**
	 * Transposes the frame, reading each source column from top to bottom into one output row, and
	 * then passes the result to rotateYuv. The output is imageHeight wide and imageWidth tall, so
	 * a 320x240 preview becomes 240x320 data. Each chroma row of the output holds imageHeight/2
	 * pairs, which matches the new row width.
	 */
	public static byte[]  reorderYuv420(byte[] yuv,int imageWidth, int imageHeight)
	{
		int i,j;
		int count = 0;
		int y_size = imageWidth * imageHeight;
		byte[] yuv2 = new byte[y_size*3/2];

		for(i=0;i<imageWidth;i++)
		{
			for(j=0;j<imageHeight;j++)
			{
				yuv2[count++] = yuv[j*imageWidth + i];
			}
		}

		for(i=0;i<imageWidth;i+=2)
		{
			for(j=0;j<imageHeight/2;j++)
			{
				yuv2[count++] = yuv[y_size + j*imageWidth + i];
				yuv2[count++] = yuv[y_size + j*imageWidth + i + 1];
			}
		}

		return rotateYuv(yuv2,imageWidth,imageHeight);
	}
	/**
	 * Resizes the slot's container on the main thread, then reports to the page. Here param is a
	 * nested object; the back, pause and resume messages send param as the string "{}".
	 */
	public static void notifyRotation(final int id, final int dg, final int left, final int top, final int right, final int bottom) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance.setImageLayout(id, dg, new Rect(left, top, right, bottom));

				JSONObject json = new JSONObject();
				try {
					JSONObject param = new JSONObject();
					json.put("func", "System_onSetRotation");
					param.put("id", id);
					param.put("dg", dg);
					json.put("param", param);

					webView.evaluateJavascript("javaScript:OSApi.message('" + json.toString() + "')", null);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}

			}
		});
	}
	static {
		// Loads libnative.so when the class loads, before onCreate calls Native.setCacheFilePath.
		System.loadLibrary("native");
	}
	/**
	 * Name of the page's JavaScript function. openCamera sets it, and the preview callback calls
	 * it with one Base64 JPEG.
	 */
	private String callbackName;
	/**
	 * Changes only the light-status-bar bit and leaves every other visibility flag as it was.
	 */
	private static void  setLightStatusBar(Window window, boolean on){
		View decorView;
		int vis;
		decorView = window.getDecorView();
		vis = decorView.getSystemUiVisibility();
		if (on) { if ((vis & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == 0) vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; }
		else { if ((vis & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0) vis ^= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; }
		decorView.setSystemUiVisibility(vis);
	}
	/**
	 * Color.parseColor accepts #RRGGBB, #AARRGGBB or a named color. Any other string throws
	 * IllegalArgumentException inside this runnable, on the main thread.
	 */
	public static void setBackgroundColor(final String color) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance.findViewById(R.id.imgListLayout).setBackgroundColor(Color.parseColor(color));
				instance.findViewById(R.id.rootLayout).setBackgroundColor(Color.parseColor(color));
			}
		});
	}

	/**
	 * Configures the WebView and loads url. Both clients are installed before loadUrl so that they
	 * receive the first page's events. Pages can use JavaScript, DOM storage and file access, but
	 * file URLs may not read other files or other origins.
	 */
	private void setupWebView() {
		timeout = System.currentTimeMillis() + 5000;
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccessFromFileURLs(false);
		Log.e("tag", "setAllowFileAccessFromFileURLs");
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDisplayZoomControls(false);
		// A url starting with "file" loads from cache only. Any other url bypasses the cache, so
		// remote pages are always fetched fresh.
		if (url.indexOf("file")==0)
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		else
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.e("[HTML] ", consoleMessage.message() + "(" + consoleMessage.lineNumber() + ")");
				return super.onConsoleMessage(consoleMessage);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

			// The page's camera and microphone requests are granted in full for the home origin
			// only; every other origin is denied.
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				if (isHomeOrigin(request.getOrigin()))
					request.grant(request.getResources());
				else
					request.deny();
			}
		});
		// 首页同源的页面不调用第三方浏览器即可进行页面反应
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs only on the first finished page. The image layer appears after 100 ms and
				// the splash is hidden 50 ms later, so the layer is already visible underneath
				// when the splash goes away.
				if ( !pageLoaded ) {
					pageLoaded = true;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.imgListLayout).setVisibility(View.VISIBLE);
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.splashScreen).setVisibility(View.GONE);
								}
							}, 50);
						}
					}, 100);
				}
				Log.i("[HTML] ", "onPageFinished ="+url);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.e("HSNetUsr", "onPageStarted: " + url);
			}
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

			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler sslHandler, SslError error) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setMessage("SSL认证失败");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sslHandler.cancel();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sslHandler.cancel();
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();
			}

		});
		// This is the single load point. The bridge was added before this call, so it is present
		// on the first page.
		webView.loadUrl(url);
	}

	/** Whether uri has the home page's scheme and host, the only origin given the bridge and devices. */
	static boolean isHomeOrigin(Uri uri) {
		Uri home = Uri.parse(url);
		return TextUtils.equals(uri.getScheme(), home.getScheme()) && TextUtils.equals(uri.getAuthority(), home.getAuthority());
	}

	/**
	 * The slot is read on the calling thread, so an id that was never added throws here. A scale
	 * at or below 1 becomes 1: for 0.5 the image's original params are restored, which undoes any
	 * panning, and the scale is set to 1. For 2 the current params are kept and the view grows
	 * around its center.
	 */
	public static void setImageScale(final int id, final float scale) {
		ImageHolder imh = instance.imageSlots[id];
		final ImageView imageView = imh.imageView;
		if (imageView==null) return;
		final RelativeLayout.LayoutParams layoutParams = imh.layoutParams;
		final float sc = scale<=1.0f ? 1.0f : scale;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (sc<=1.0f) {
					// Copies the saved params instead of reusing them, because moveImage changes
					// the params object in place and would otherwise change the saved original.
					imageView.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams));
				}

				imageView.setScaleX(sc);
				imageView.setScaleY(sc);
			}
		});
	}

	/**
	 * Created lazily by handlePushCommand with the activity as its context.
	 */
	static PushManager pushManager = null;
	/**
	 * Wraps the push SDK. AppConfig.ready records whether push is running, and start and stop use
	 * it to toggle push. The SDK itself is initialised only once, on the first start.
	 */
	public static class PushManager {
		Context context;
		boolean started = false;

		String lastToken = "";

		public PushManager(Context context) {
			this.context = context;
		}

		/**
		 * The first call creates the notification channel and initialises the SDK on a worker
		 * thread. Later calls restart push only when stop has cleared AppConfig.ready. Needs
		 * instance.notificationManager, which onCreate sets.
		 */
		public void start() {
			if ( started==false ) {
				started = true;

				NotificationChannel notificationChannel = new NotificationChannel("hsnetnotify", "Default Channel", NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setDescription("this is default channel!");

				instance.notificationManager.createNotificationChannel(notificationChannel);

				Log.e("MobPush", "Runnable");
				new Thread(new Runnable() {
					@Override
					public void run() {

						Log.e("MobPush", "SDK_VERSION_NAME=" + MobSDK.SDK_VERSION_NAME);

						MobSDK.init(context);
						MobSDK.submitPolicyGrantResult(true);

						MobPush.setShowBadge(true);
						MobPush.setNotifyIcon(R.drawable.appicon_hsnet);      // 显示APP的图标
						Log.e("MobPush", "getRegistrationId:" + registrationCallback);
						MobPush.getRegistrationId(registrationCallback);

						MobPush.addPushReceiver(pushReceiver);

					}
				}).start();

			} else {
				// The SDK is already initialised at this point, so only a previously stopped push
				// is restarted.
				if (AppConfig.ready == false) MobPush.restartPush();



			}
			// Set on both paths, so a start right after another start does not restart push.
			AppConfig.ready = true;
		}
		/**
		 * Does nothing unless push is running, so repeated calls are harmless.
		 */
		public void stop() {
			if ( AppConfig.ready) {
				AppConfig.ready = false;
				MobPush.stopPush();
			}
		}


		/**
		 * 获取注册id的监听
		 */
		final MobPushCallback<String> registrationCallback = new MobPushCallback<String>() {

			@Override
			public void onCallback(String registrationId) {
				onRegistrationId ( registrationId );


			}

			// A new id is saved to AppConfig and to the "pushuuid" preference, and push restarts
			// when it is running. The page is told 500 ms later on the main thread, and only when
			// the id differs from lastToken, so each id is sent once per PushManager. Because
			// lastToken starts as "", an empty id is never sent.
			public void  onRegistrationId(String id) {
				Log.e("MobPush", "getRegistrationId:" + id);

				if (AppConfig.pushId.equals(id)==false) {
					AppConfig.pushId = id;

					PrefsHelper.putPref(context,"pushuuid", id);


					// 保存id到本地

					if (AppConfig.ready) MobPush.restartPush();
				}
				// The SDK may call back off the main thread; posting here keeps evaluateJavascript
				// on the handler's main thread.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 注册id发生变化，及最新注册id
						if (lastToken.equals(AppConfig.pushId)==false) {
							lastToken = AppConfig.pushId;
							JSONObject json = new JSONObject();
							JSONObject param = new JSONObject();
							try {
								param.put("pushTokenid", AppConfig.pushId);
								json.put("func", "System_onParam");
								json.put("param", param);
								webView.evaluateJavascript("javaScript:OSApi.message('" + json.toString() + "')", null);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, 500);

			}
		};
		/**
		 * 接收推送的广播监听
		 */
		final MobPushReceiver pushReceiver = new MobPushReceiver() {

			@Override
			public void onCustomMessageReceive(Context context, MobPushCustomMessage message) {
				// 处理自定义消息的内容
				Log.e("MobPush", "onCustomMessageReceive=" + message.toString());
			}

			@Override
			public void onNotifyMessageReceive(Context context, MobPushNotifyMessage message) {
				Log.e("MobPush", "onNotifyMessageReceive=" + message.toString());
				try {
					// The message text is parsed only so it can be logged. Text that is not JSON
					// just prints the parse error.
					JSONObject json = new JSONObject(message.toString());
					Log.e("MobPush", json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNotifyMessageOpenedReceive(Context context, MobPushNotifyMessage message) {
				//点开了app的通知消息
				Log.e("MobPush", "MessageOpenedReceive=" + message.toString());
			}

			@Override
			public void onTagsCallback(Context context, String[] tags, int operation, int errorCode) {
				// 标签的添加、删除和查看监听
				Log.e("MobPush", "onTagsCallback=" + tags.toString());
			}

			@Override
			public void onAliasCallback(Context context, String alias, int operation, int errorCode) {
				// 别名的添加、删除和查看监听
				Log.e("MobPush", "onAliasCallback=" + alias);
			}
		};

	}

	/**
	 * The slot must hold a view; after removeImageView its imageView is null and this runnable
	 * throws.
	 */
	public static void setImageBitmap(final int id, final Bitmap bitmap) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance.imageSlots[id].imageView.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * Returns the activity itself, because onCreate sets context to this.
	 */
	public static Context getAppContext() {
		return instance.context;
	}
	/**
	 * Panning works only while the image is zoomed above 1. dx is added to the left margin and
	 * subtracted from the right, so the view keeps its size; dx=10 moves it 10 px right. The scale
	 * is read on the calling thread.
	 */
	public static void moveImage(final int id, final int dx, final int dy) {
		ImageView imgView = instance.imageSlots[id].imageView;
		if (imgView==null) return;
		if (imgView.getScaleX()<=1.0f) return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imgView.getLayoutParams();
				params.topMargin += dy;
				params.leftMargin += dx;
				params.rightMargin -= dx;
				params.bottomMargin -= dy;
				imgView.setLayoutParams(params);
			}
		});
	}

	NotificationManager notificationManager;
	/**
	 * "login" starts push; any other action stops it. The manager is created on the calling
	 * thread, but start and stop always run on the main thread.
	 */
	public static void handlePushCommand(final String action) {
		if (pushManager==null) pushManager = new PushManager(instance.context);

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (action.equals("login")) {
					pushManager.start();
				} else {
					pushManager.stop();
				}
			}
		});
	}



	/**
	 * Becomes true at the first onPageFinished and never resets. The back key and resume messages
	 * are held back until then.
	 */
	private boolean pageLoaded = false;
	private long timeout = 0;

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	public void emptyHookA() {
	}

	public void emptyHookB() {
	}

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();

		instance = this;

		Log.i("Build.VERSION.SDK_INT",""+Build.VERSION.SDK_INT);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		try {
			AppInitializer.init(instance);
			setLightStatusBar(window, true);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			// This call replaces the whole visibility value, so only these three layout flags stay
			// set after it.
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		} catch (Exception e ){}

		// Hands the app cache directory to the native library loaded by the static block.
		Native.setCacheFilePath(getCacheDir().getPath());

		// Created on the main thread, so every post and postDelayed in this class runs there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
		setContentView(R.layout.showviews);

		context = this;

		//配置WebView
		webView = findViewById(R.id.webView1);
		webView.setBackgroundColor(Color.TRANSPARENT);

		// The bridge is registered as "SYSJS" before setupWebView loads url, so the object exists
		// from the first page.
		jsBridge = JsBridge.create(this, webView, this);
		webView.addJavascriptInterface(jsBridge, "SYSJS");
		//配置WebView
		setupWebView();

	}

	/**
	 * 处理后退触发的事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is forwarded to the page as System_onBack. Before the first load nothing is
		// sent. super is not called for back, so the activity's default back handling does not
		// start here.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				JSONObject json = new JSONObject();
				try {
					if (pageLoaded) {
						json.put("func", "System_onBack");
						JSONObject param = new JSONObject();
						json.put("param", param.toString());
						webView.evaluateJavascript("javaScript:OSApi.message('" + json.toString() + "')", null);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("APPStatus", "onPause");

		JSONObject json = new JSONObject();
		try {
			json.put("func", "System_onStop");
			JSONObject param = new JSONObject();
			json.put("param", param.toString());
			webView.evaluateJavascript("javaScript:OSApi.message('" + json.toString() + "')", null);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		Log.e("APPStatus", "onResume");
		super.onResume();

		// The first onResume comes right after onCreate, before any page has loaded, so nothing is
		// sent then.
		if ( pageLoaded==false ) return;

		JSONObject json = new JSONObject();
		try {
			json.put("func", "System_onResume");
			JSONObject param = new JSONObject();
			json.put("param", param.toString());
			webView.evaluateJavascript("javaScript:OSApi.message('" + json.toString() + "')", null);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Holds the last angle passed to setImageLayout. It starts at 0, which matches portrait.
	 */
	int orientation = 0;

	/**
	 * dg 90 requests landscape and any other value requests portrait, and only when it changes.
	 * rect.right and rect.bottom are used as width and height, not as edges: Rect(10,20,300,200)
	 * gives a 300x200 container at (10,20). The image fills it and is stretched by FIT_XY.
	 */
	public void setImageLayout(int id, int dg, Rect rect) {
		if (orientation != dg) {
			orientation = dg;
			if (dg == 90) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		imageSlots[id].imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout vg = (RelativeLayout) imageSlots[id].imageView.getParent();
		RelativeLayout.LayoutParams vgLayoutParams = new RelativeLayout.LayoutParams(rect.right, rect.bottom);
		vgLayoutParams.topMargin = rect.top;
		vgLayoutParams.leftMargin = rect.left;
		vg.setLayoutParams(vgLayoutParams);
	}
	/**
	 * Removes the container but keeps the holder, so the same id can be added again with
	 * addImageView.
	 */
	public void removeImageView(int id) {
		RelativeLayout lr = findViewById(R.id.imgListLayout);
		lr.removeView((View) imageSlots[id].imageView.getParent());
		imageSlots[id].imageView = null;
 	}

	/**
	 * Each image sits in its own black container. Index 0 puts a new container below the ones
	 * already added, so earlier images draw on top of it. Adding an id that is already in use
	 * leaves the old container on screen, and the slot then points at the new view.
	 */
	public void addImageView(int id, final int xPos, int yPos, int width, int height) {
		ImageView iv = new ImageView(this);

		RelativeLayout vg = new RelativeLayout(this);

		RelativeLayout.LayoutParams vgLayoutParams = new RelativeLayout.LayoutParams(width, height);
		vgLayoutParams.topMargin = yPos;
		vgLayoutParams.leftMargin = xPos;

		vg.setLayoutParams(vgLayoutParams);
		RelativeLayout.LayoutParams imgLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		iv.setLayoutParams(imgLayoutParams);

		vg.addView(iv);
		vg.setBackgroundColor( Color.parseColor("#000000") );

		RelativeLayout lr = findViewById(R.id.imgListLayout);

		lr.addView(vg, 0);

		ImageHolder imgh = imageSlots[id];
		if (imgh == null) {
			imageSlots[id] = new ImageHolder();
			imgh = imageSlots[id];
		}
		imgh.imageView = iv;
		// Saves a copy of the MATCH_PARENT params, which setImageScale restores when zoom returns
		// to 1.
		imgh.layoutParams = new RelativeLayout.LayoutParams(iv.getLayoutParams());
	}

	/**
	 * The slot's drawable must be a BitmapDrawable. The JPEG is encoded at quality 100 and passed
	 * to the callback as a Base64 string without line breaks. Any failure, such as a missing slot
	 * or no bitmap, is logged and the callback is not called.
	 */
	public void capturePhoto(int id, String callback) {
		try {
			ByteArrayOutputStream baos=new  ByteArrayOutputStream();
			Bitmap bmp = ((BitmapDrawable)(imageSlots[id].imageView.getDrawable())).getBitmap();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			String txt = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

				webView.evaluateJavascript("javascript:" + callback + "('" + txt + "')", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {

					}
				});

		} catch (Exception e) {
			Log.i("capturePhoto", "" + e.toString());
		}
	}
	/**
	 * The requested output size defaults to 240x320, which is a 320x240 preview after
	 * reorderYuv420.
	 */
	private int frameWidth = 240;
	private int frameHeight = 320;
	private int targetWidth = 240;
	private int targetHeight = 320;
	/**
	 * Arms a one-shot capture: the next preview frame is encoded at this size and sent to
	 * callbackName, then the flag is cleared.
	 */
	public void requestCapture(int width,int height) {
		this.frameWidth = width;
		this.frameHeight = height;
		captureRequested = true;
	}
	private Camera camera;
	private boolean captureRequested = false;

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		boolean result = super.onTouchEvent(motionEvent);

		return result;
	}

	SurfaceView previewView = null;

	/**
	 * Returns the full display size including the system bars, or -1 when no window manager is
	 * available.
	 */
	public int getRealWidth() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		if (windowManager==null) return -1;

		Point point = new Point();
		windowManager.getDefaultDisplay().getRealSize(point);
		return point.x;
	}
	public int getRealHeight() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		if (windowManager==null) return -1;

		Point point = new Point();
		windowManager.getDefaultDisplay().getRealSize(point);
		return point.y;
	}

	/**
	 * Opens the front camera with NV21 preview. 320x240 is chosen only when supported; otherwise
	 * the default size stays, and the callback reads the real size. setDisplayOrientation affects
	 * only the on-screen preview, not the callback buffers, so the frames are rotated in software.
	 */
	private void configureCamera(SurfaceHolder holder, final int width, final int height) {
		camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);

		Camera.Parameters params = camera.getParameters();
		params.setPreviewFormat(ImageFormat.NV21);

		List<Camera.Size> sizeList = camera.getParameters().getSupportedPreviewSizes();
		for (Camera.Size size : sizeList) {

			if (320==size.width && 240==size.height) {
				params.setPreviewSize(320,240);
			}
		}
		List<Camera.Size> sizeList2 = camera.getParameters().getSupportedPictureSizes();
		for (Camera.Size size : sizeList2) {
			if (320==size.width && 240==size.height) {
				params.setPictureSize(320,240);
			}

		}
		camera.setDisplayOrientation(90);
		if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		camera.cancelAutoFocus();

		camera.setParameters(params);

		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException exception) {
			exception.printStackTrace();
		}

		camera.setPreviewCallback(new Camera.PreviewCallback() {

			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				// Runs for every preview frame, but does nothing until requestCapture or
				// openCamera has armed a capture.
				if(captureRequested==false) return;

				Camera.Size size = camera.getParameters().getPreviewSize();

				int width = size.width;
				int height = size.height;
				data = reorderYuv420(data,width,height);

				// Width and height are swapped because reorderYuv420 swapped them: a 320x240
				// preview gives a 240x320 image.
				YuvImage image = new YuvImage(data, ImageFormat.NV21, height,width, null);
				byte[] resultData = null;
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				String txt;
				// Three cases. Requests at least 240x320 get the full frame at quality 65.
				// Requests exactly 240 wide but shorter get a centered vertical band; for height
				// 240 the band is Rect(0,40,240,280). Anything else is encoded in full, decoded,
				// scaled to frameWidth x frameHeight, re-encoded at quality 80 and also shown in
				// previewImage.
				if ( frameWidth>=targetWidth && frameHeight>=targetHeight ) {
					image.compressToJpeg(new Rect(0, 0, height, width), 65, stream);
					resultData = stream.toByteArray();
					txt = Base64.encodeToString(resultData, Base64.NO_WRAP);
				} else if ( frameWidth==targetWidth) {
					image.compressToJpeg(new Rect(0, (width-frameHeight)/2,height, (width-frameHeight)/2+frameHeight),  65, stream);
					resultData = stream.toByteArray();
					txt = Base64.encodeToString(resultData, Base64.NO_WRAP);
				} else {
					image.compressToJpeg(new Rect(0, 0, height, width), 65, stream);
					resultData = stream.toByteArray();
					ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
					Bitmap bmp = BitmapFactory.decodeByteArray(resultData, 0, resultData.length);
					bmp = Bitmap.createScaledBitmap(bmp,frameWidth,frameHeight,true);
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos1);
					previewImage.setImageBitmap(bmp);
					txt = Base64.encodeToString(baos1.toByteArray(), Base64.NO_WRAP);
				}

				// Cleared only after a frame has been encoded, so each request sends exactly one
				// frame.
				captureRequested = false;
				webView.evaluateJavascript("javascript:" + callbackName + "('" + txt + "')", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {

					}
				});
			}
		});

		camera.startPreview();

		Log.e("TAG", "openCamera");

	}

	/**
	 * Does nothing when no preview is open. The callback is detached before stopping. Removing
	 * previewView lets its surface be destroyed, and the holder callback then releases the camera.
	 */
	public void stopCameraPreview() {
		if (previewView==null) return;
		if (camera!=null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
		}

		RelativeLayout frameLayout = findViewById(R.id.previewLayout);
		frameLayout.removeView(previewView);
		frameLayout.removeView(previewImage);
		frameLayout.setVisibility(View.INVISIBLE);

		previewView = null;

	}

	private String extraText = "";
	private String extraData = "";
	int mode = 0;
	ImageView previewImage = null;
	private boolean busy = false;
	private boolean ready = false;


	/**
	 * Only one preview at a time: a second call returns 0 without changes. The overlay is 2/5 of
	 * the screen width, capped at 640, with a 3:4 height. On a 1080x2400 screen it is 432x576,
	 * placed at left 628 and top 200. The camera itself opens only once the surface is created.
	 */
	public int openCamera(int id,final int width,final int height,String callback) {
		if (previewView != null) return 0;
		frameWidth  = width;
		frameHeight = height;
		callbackName = callback;

		RelativeLayout frameLayout = findViewById(R.id.previewLayout);

		previewView = new SurfaceView(this);
		frameLayout.addView(previewView);

		int scWidth = getRealWidth();
		int scHeight = getRealHeight();
		int subwidth = scWidth * 2 / 5;
		if (subwidth>640) subwidth = 640;
		int subHeight = subwidth*320/240;

		RelativeLayout.LayoutParams rlps = new RelativeLayout.LayoutParams(subwidth, subHeight);
		rlps.leftMargin = scWidth-subwidth-20;
		rlps.topMargin = scHeight/12;
		frameLayout.setLayoutParams(rlps);

		previewImage = new ImageView(this);

		RelativeLayout.LayoutParams rlps1 = new RelativeLayout.LayoutParams(subwidth, subHeight);
		previewImage.setLayoutParams(rlps1);
		frameLayout.addView(previewImage);

		frameLayout.setVisibility(View.VISIBLE);

		// 配置Camera 提前加载
		SurfaceHolder holder = previewView.getHolder();

		holder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.i("loadCamera","surfaceCreated");
				configureCamera(holder, width, height);

			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				Log.i("loadCamera","surfaceChanged");

				// Assumes surfaceCreated has already opened the camera, and restarts the preview
				// after the surface changes.
				camera.stopPreview();
				camera.startPreview();
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.i("loadCamera","surfaceDestroyed");

				// The camera is released here, when the surface goes away, and not in
				// stopCameraPreview.
				camera.release();
				camera = null;
			}
		});

		return 0;
	}
	/**
	 * Scans every external video row and compares file names only, so a file with the same name in
	 * another folder also matches. The first match is opened as video/mp4; with no match nothing
	 * happens.
	 */
	public void playVideoFile(Context context, String path) {
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int videoDataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
			int videoIdIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
			do {
				String videoPath = cursor.getString(videoDataIndex);
				File videoFile = new File(videoPath);

				File file = new File (path);
				if (videoFile.getName().equals(file.getName())) {
					long videoId = cursor.getLong(videoIdIndex);
					Uri videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(videoUri, "video/mp4");
					startActivity(intent);
					break;
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
	}

    /**
     * Matches by file name like playVideoFile. When nothing matches, the file is added to the
     * media store and played from the returned uri. That uri is null when the scan fails, and then
     * nothing is played.
     */
    public void playAudioFile(Context context,String path) {
		Cursor cursor;
		cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		Log.i("playMediaFile","playAudioFromDirectory="+path);

		boolean found = false;
		if (cursor != null && cursor.moveToFirst()) {
			int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			int audioIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			Log.i("playMediaFile","getCount="+cursor.getCount());
			do {
				String audioPath = cursor.getString(dataIndex);
				File audioFile = new File(audioPath);
				File file = new File(path);

				Log.i("playMediaFile",audioFile.getName()+" == "+file.getName());
				if (audioFile.getName().equals(file.getName())) {
					// 找到了匹配的音频文件，直接播放
					long audioId = cursor.getLong(audioIdIndex);
					Uri audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(audioUri, "audio/aac");
					startActivity(intent);
					found = true;
					break;
				} else {
					Log.i("playMediaFile",audioFile.getName()+" =!= "+file.getName());
				}
			} while (cursor.moveToNext());
		}

		if (cursor != null) cursor.close();
		if (found==false) {
			// Not in the media store yet (a fresh recording, say): index it, then play it.
			MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"audio/aac"}, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String scanned, Uri audioUri) {
					if (audioUri == null) return;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(audioUri, "audio/aac");
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Audio is checked first, and both checks need the extension after the first character:
	 * "a.aac.mp4" goes to playAudioFile. Other extensions are ignored, and errors are only logged.
	 */
	public void playMedia(String url) {
		try{
			Uri uri = Uri.parse(url);
			if (url.lastIndexOf(".aac")>0) {

				Log.i("playMediaFile",url);
				playAudioFile(context,url);
			} else if (url.lastIndexOf(".mp4")>0) {
				playVideoFile(context,url);
			}

		} catch(Exception e) {
			Log.e("playMediaFile",e.toString());
		}
	}
	/**
	 * Permission groups, keyed by the names checkPermission and requestPermission accept.
	 */
	private final String[] micPermissions = {
			Manifest.permission.RECORD_AUDIO
	};
	private final String[] storagePermissions = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	private final String[] cameraPermissions = {
			Manifest.permission.CAMERA
	};
	private final String[] phoneStatePermissions = {
			Manifest.permission.READ_PHONE_STATE,
	};
	/**
	 * From API 31, Bluetooth scanning and connecting need their own permissions in addition to
	 * location.
	 */
	private final String[] locationPermissionsApi31 = {
			Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
	};
	private final String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
    };
	/**
	 * Returns true only when every permission in the group is granted. Unknown keys return true.
	 * For "storage", StorageAccess is asked first, and the listed permissions are checked only
	 * when it reports no access.
	 */
	public boolean checkPermission(String key) {
		Log.i("checkPermission","checkPermission="+key);
		String[] permissions;
		if (key.equals("storage")) {
			if (StorageAccess.isGranted(context)==true) {
				return true;
			}
			permissions = storagePermissions;
		} else if (key.equals("mic")) { permissions = micPermissions;
		} else if (key.equals("location")) {
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) { permissions = locationPermissionsApi31;
			} else { permissions =  locationPermissions ; }
		}
		else if (key.equals("camera")) { permissions = cameraPermissions;
		} else if (key.equals("phoneState")) { permissions = phoneStatePermissions;
		} else { return true; }

		boolean isON = false;
		for (int i = 0; i < permissions.length; i++) {
			int permissionCheck = context.checkSelfPermission(permissions[i]);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) return false;
			isON = true;
		}

		return isON;
	}

	/**
	 * On the first missing permission the whole group is requested with code 111, and false
	 * returns at once. The user's answer arrives later, so the page has to call checkPermission
	 * again to see it. Unlike checkPermission, "storage" here does not consult StorageAccess.
	 */
	public boolean requestPermission(String key) {
		String[] permissions;
		Log.i("doPermission","doPermission="+key);

		if (key.equals("storage")) { permissions = storagePermissions;
		} else if (key.equals("mic")) { permissions = micPermissions;
		} else if (key.equals("location")) {
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) { permissions = locationPermissionsApi31;
			} else { permissions =  locationPermissions ; }
		}
		else if (key.equals("camera")) { permissions = cameraPermissions;
		} else if (key.equals("phoneState")) { permissions = phoneStatePermissions;
		}
		else { return true; }
		
		Log.i("doPermission",key);
		
		boolean isON = false;
		for (int i = 0; i < permissions.length; i++) {
			int permissionCheck = context.checkSelfPermission(permissions[i]);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, permissions, 111);
				return false;
			} else isON = true;
		}
		return isON;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 111:
				break;
		}
	}

	public String getDeviceUuid ( ) {
		// Delegates to DeviceId with the activity as context.
		return DeviceId.get(context);
	}

}
