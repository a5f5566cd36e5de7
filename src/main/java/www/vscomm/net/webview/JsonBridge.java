/*
 * Routes JSON requests from the page to handlers registered by function name, and sends JSON
 * events back through JsBridge.notifyMessage. jsonLocalCall parses a request, selects a handler by
 * its "Func" field and returns that handler's string reply.
 */
package www.vscomm.net.webview;

import android.webkit.JavascriptInterface;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBridge {
    public static int errorCode2400 = -1002400;
    public static int errorCode2401 = -1002401;
    public static int errorCode2402 = -1002402;
    public static int errorCode2403 = -1002403;
    public static int errorCode2404 = -1002404;
    public static int errorCode2405 = -1002405;
    public static int errorCode2406 = -1002406;
    private static JsonBridge instance;
    /**
     * Keyed by the "Func" value of a request. An absent key produces the -1024 not-found reply.
     */
    private HashMap<String, JsonHandler> handlers = new HashMap<String, JsonHandler>();

    public interface JsonHandler {
        String handle(JSONObject param) throws JSONException;
    }

    public static void reset(JSONObject param) {
    }

    public static void dispatch(JSONObject obj) {
        // Delivers obj to the page as one string through HSOSApi.message, on JsBridge's handler
        // thread.
        JsBridge.notifyMessage(obj.toString());
    }

    @JavascriptInterface
    public String jsonAsyncCall(String json) {
        return "{}";
    }

    @JavascriptInterface
    public String jsonCall(String json) {
        return "";
    }

    @JavascriptInterface
    public String jsonLocalCall(String json) {
        JSONObject param = null;
        String retStr = "";

        try {
            param = new JSONObject(json);
            String func = param.getString("Func");
            JsonHandler handler = handlers.get(func);
            if (handler != null) {
                retStr = handler.handle(param);
            } else {
                retStr = "{\"Errno\":-1024,\"ErrMsg\":" + JSONObject.quote(func + ":not found") + "}";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retStr;
    }


}
