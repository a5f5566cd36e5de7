/*
 * Receives results from the WeChat SDK: onCreate and onNewIntent pass each incoming intent to the
 * IWXAPI, which calls back onResp. onResp logs the error code, shows a toast describing the
 * outcome, then closes the activity.
 */
package www.vscomm.net.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付回调页面, 需放在应用包名下的wxapi包中
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	private void showToast(Context context, String toast) {
		Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
		Log.d("WXPayEntryActivity", toast);
	}


	public static void logMessage(String msg) {
		Log.d("WXPayEntryActivity", msg);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the newer intent so that later getIntent calls return it rather than the one that
		// first launched the activity.
		setIntent(intent);
		// Relies on api having been created in onCreate.
		api.handleIntent(intent, this);
	}


	@Override
	public void onReq(BaseReq baseReq) {

	}


	@Override
	public void onResp(BaseResp resp) {
		logMessage("onPayFinish, errCode = " + resp.errCode);

		// Any error other than success or user cancel shows its code, whatever the response type.
		if (resp.errCode != BaseResp.ErrCode.ERR_OK && resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
			showToast(this, "微信支付失败, errCode：" + resp.errCode);
		}

		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
				showToast(this, resp.errCode == BaseResp.ErrCode.ERR_OK ? "微信支付成功" :
							resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "用户取消支付" : "支付失败，其他异常情形");
		}

		// Finishing after every response means the activity lives only for one callback.
		finish();
	}
}
