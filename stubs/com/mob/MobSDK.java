/*
 * Stand-in for the push service SDK's entry point (the SDK is not served): it keeps the
 * context and the user's policy answer, which is all the app hands it.
 */
package com.mob;

import android.content.Context;

public class MobSDK {
    public static final String SDK_VERSION_NAME = "stand-in";

    private static Context context;
    private static boolean policyGranted;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void submitPolicyGrantResult(boolean granted) {
        policyGranted = granted;
    }
}
