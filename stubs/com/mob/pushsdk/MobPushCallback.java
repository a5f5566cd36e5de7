/*
 * Stand-in for the push service SDK's result callback (the SDK is not served).
 */
package com.mob.pushsdk;

public interface MobPushCallback<T> {
    void onCallback(T result);
}
