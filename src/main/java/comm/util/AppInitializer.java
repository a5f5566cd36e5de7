/*
 * Sets the activity's status bar to AppConfig.primaryColor; Color.parseColor throws
 * IllegalArgumentException for a string it cannot parse as a colour.
 */
package comm.util;

import android.app.Activity;
import android.graphics.Color;

import comm.Application.AppConfig;

public class AppInitializer {

    /**
     * Paints the status bar in the app's primary colour, the one AppConfig.applyDefaults sets.
     */
    public static void init(Activity activity) {
        activity.getWindow().setStatusBarColor(Color.parseColor(AppConfig.primaryColor));
    }

}
