/*
 * Robolectric tests for the WXPayEntryActivity screens in two app packages, each of which should
 * show a toast for a WeChat pay result and then finish. pay() packs a PayResp into a message
 * bundle, sends it through the WeChat SDK's MMessageActV2 channel from a context that reports
 * WeChat's package name, and then creates the screen from the intent Robolectric recorded as
 * started. check() runs three result codes through one screen and inspects the toasts.
 */
package www.vscomm.net.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The SDK's classes carry no valid stack maps for the JVM; Robolectric's instrumenting rebuilds them. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryTest {

    @Test
    public void vscommScreenToastsThePayResultAndFinishes() {
        check(WXPayEntryActivity.class);
    }

    @Test
    public void osserviceScreenToastsThePayResultAndFinishes() {
        check(www.osservice.net.wxapi.WXPayEntryActivity.class);
    }

    private static void check(Class<? extends Activity> screen) {
        assertEquals("微信支付成功", pay(screen, BaseResp.ErrCode.ERR_OK));
        assertEquals("用户取消支付", pay(screen, BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("支付失败，其他异常情形", pay(screen, BaseResp.ErrCode.ERR_COMM));
        // One of the three responses shows a second, failure toast carrying its errCode, so the
        // toast count is 4 for three payments.
        assertTrue(ShadowToast.showedToast("微信支付失败, errCode：-1"));
        // ShadowToast counts toasts across all three pay calls within one test.
        assertEquals(4, ShadowToast.shownToastCount());
    }

    /** WeChat answers through the SDK's own channel; returns the last toast. */
    private static String pay(Class<? extends Activity> screen, int errCode) {
        Application app = RuntimeEnvironment.getApplication();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Addresses the message to the tested screen class in the app's own package.
        args.targetPkgName = app.getPackageName();
        args.targetClassName = screen.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // The token marks the bundle as a WeChat message, alongside the response fields written by
        // toBundle.
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // The context reports WeChat's package name as its own, so the message appears to come
        // from WeChat.
        ContextWrapper weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME;
            }
        };
        // True when the SDK issued the start request; Robolectric records the intent rather than
        // launching the screen.
        assertTrue(MMessageActV2.send(weChat, args));
        // Builds the screen from the recorded intent and runs only onCreate, which must handle the
        // response.
        Activity shown = Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).create().get();
        // The screen has to call finish during onCreate.
        assertTrue(shown.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }
}
