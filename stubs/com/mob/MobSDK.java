/*
 * Stand-in for the push service SDK's entry point (the SDK is not served): it takes the
 * context and the user's policy answer and needs neither.
 */
package com.mob;

import android.content.Context;

public class MobSDK {
    public static final String SDK_VERSION_NAME = "stand-in";

    public static void init(Context ctx) {
    }

    public static void submitPolicyGrantResult(boolean granted) {
    }
}
