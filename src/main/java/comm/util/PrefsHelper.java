/*
 * Reads and writes string values in the app-private "GlobalValue" SharedPreferences file; a
 * missing key reads as "", and putPref's commit saves synchronously before returning.
 */
package comm.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    public static String getPref(Context context, String key) {

        SharedPreferences data = context.getSharedPreferences("GlobalValue",Context.MODE_PRIVATE);
        return data.getString(key,"");
    }

    public static void putPref(Context context, String key, String value) {

        SharedPreferences.Editor data = context.getSharedPreferences("GlobalValue", Context.MODE_PRIVATE).edit();
        data.putString(key, value);
        data.commit();
    }

}
