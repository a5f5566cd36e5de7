/*
 * Stand-in for the push service SDK (the SDK and its server are not served). It makes a
 * registration id (random, kept for the process) and hands it to the callback from another
 * thread, as the service would; stopPush and restartPush change its running state. It shows
 * no notifications and delivers no messages, so badge, icon and receivers are not kept.
 */
package com.mob.pushsdk;

import java.util.UUID;

public class MobPush {
    private static String registrationId;
    private static boolean running = true;

    public static void setShowBadge(boolean show) {
    }

    public static void setNotifyIcon(int resId) {
    }

    public static synchronized void getRegistrationId(final MobPushCallback<String> callback) {
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
        final String id = registrationId;
        new Thread(new Runnable() {
            public void run() {
                callback.onCallback(id);
            }
        }).start();
    }

    public static void addPushReceiver(MobPushReceiver receiver) {
    }

    public static void restartPush() {
        running = true;
    }

    public static void stopPush() {
        running = false;
    }

    public static boolean isPushStopped() {
        return !running;
    }
}
