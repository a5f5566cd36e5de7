/*
 * Reads the ANDROID_ID secure setting; the context is used only to reach its content resolver.
 */
package www.osservice.net.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceId {

    /**
     * The device's Settings.Secure.ANDROID_ID.
     */
    public static String get(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
