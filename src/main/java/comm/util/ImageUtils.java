/*
 * Static helpers that match the device maker against a fixed table, create a file's parent folders
 * before a write, and scale a bitmap with filtering.
 */
package comm.util;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.File;

public class ImageUtils {

    /**
     * Makers the page tells apart, in lower case; the id is the row number plus one, 0 when the
     * maker is not listed.
     */
    private static final String[] manufacturers = {"huawei", "xiaomi", "oppo", "vivo", "samsung", "meizu", "oneplus", "honor"};

    public static int getManufacturerId() {
        // A null maker becomes empty, and the name is trimmed and lower-cased first, so " Samsung"
        // matches row 4 and gives 5, while a missing or unlisted maker falls through to 0.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim().toLowerCase();
        for (int i = 0; i < manufacturers.length; i++) {
            if (manufacturers[i].equals(maker)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Makes the folders above path, so a file can be written there.
     */
    public static void prepareFile(String path) {
        File parent = new File(path).getParentFile();
        // A bare file name has no parent, so nothing is made for it.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // The final true asks for filtering while scaling.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

}
