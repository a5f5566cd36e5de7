/*
 * Stand-in for the push service SDK's custom (silent) message (the SDK is not served).
 */
package com.mob.pushsdk;

public class MobPushCustomMessage {
    private final String content;

    public MobPushCustomMessage(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return content;
    }
}
