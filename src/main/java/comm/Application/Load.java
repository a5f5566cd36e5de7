package comm.Application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import www.rongsee.net.longcloud.R;
import www.vscomm.net.webview.H5WebView;

public class Load extends Activity {
	
	/**
	 * Static, so it lasts for the whole process; a later Load start in the same process finishes
	 * at once while the screen it opened has not been destroyed.
	 */
	private static boolean launched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_load_longclound);
		// Runs before the launch check, so even a repeat start resets the defaults.
		AppConfig.applyDefaults();
		// 防止重复启动
		if (launched && (H5WebView.instance == null || !H5WebView.instance.isDestroyed())) {
			finish();
			return;
		}
		launched = true;
		Handler handler = new Handler();
		OpenWebViewTask openWebViewTask = new OpenWebViewTask();
		// Posted on the main thread's looper, 50 ms after onCreate returns.
		handler.postDelayed(openWebViewTask, 50);
	}

	class OpenWebViewTask implements Runnable {

		@Override
		public void run() {
			Intent intent = new Intent(Load.this, H5WebView.class);
			startActivity(intent);
			// Zero resources disable the transition animation; finish drops this screen from the
			// back stack.
			Load.this.overridePendingTransition(0, 0);
			Load.this.finish();
		}

	}
	
	

}
