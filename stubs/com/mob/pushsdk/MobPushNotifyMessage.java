/*
 * Stand-in for the push service SDK's notification message (the SDK is not served).
 * toString gives the message as JSON text, which the app parses.
 */
package com.mob.pushsdk;

public class MobPushNotifyMessage {
    private final String json;

    public MobPushNotifyMessage(String json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json;
    }
}
