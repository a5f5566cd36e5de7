/*
 * Receives WeChat SDK responses, reports the payment result with toasts and log lines, then closes
 * itself. onCreate and onNewIntent both pass the current intent to the SDK API, which calls back
 * onReq or onResp on this activity. onResp finishes the activity after handling any response.
 */
package www.osservice.net.wxapi;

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

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	public static void logDebug(String msg)
	{
		Log.d("WXPayEntryActivity", msg);
	}

	private void showToast(Context context, String tips) {
		Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
		Log.d("WXPayEntryActivity", tips);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The API object is built once here and reused by onNewIntent.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent in step with the intent just delivered.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		WXPayEntryActivity.logDebug("onPayFinish, errCode = " + resp.errCode);
		// Any code other than success and user cancel shows a failure toast. A failed payment
		// therefore shows two toasts.
		if (resp.errCode != BaseResp.ErrCode.ERR_OK && resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
			showToast(this, "微信支付失败, errCode：" + resp.errCode);
		}
		// Only payment responses get the toast for their specific result; other response types get
		// at most the failure toast above.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				showToast(this, "微信支付成功");
			}
			else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				showToast(this, "用户取消支付");
			}
			else {
				showToast(this, "支付失败，其他异常情形");
			}
		}
		// Finishes after every response, whatever its type or code.
		finish();
	}
}
