/*
 * Stand-in for the push service SDK's application base class (the SDK is not served).
 * It only has to be an Application that the app's AppRoot can extend.
 */
package com.mob;

import android.app.Application;

public class MobApplication extends Application {
}
