/*
 * Reports whether the app holds all-files access.
 */
package www.osservice.net.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

public class StorageAccess {

    /**
     * True when the app holds all-files access (API 30 and later); false on older systems.
     */
    public static boolean isGranted(Context context) {
        // The SDK check runs first, so isExternalStorageManager, which exists only from API 30, is
        // never reached on older systems.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager();
    }
}
