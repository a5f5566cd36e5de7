/*
 * Stand-in for the push service SDK's notification message (the SDK is not served).
 * The stand-in delivers no messages; the app only names the type.
 */
package com.mob.pushsdk;

public class MobPushNotifyMessage {
}
