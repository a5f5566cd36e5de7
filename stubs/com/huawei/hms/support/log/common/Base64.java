/*
 * Stand-in for the HMS log library's Base64 helper (not served): standard Base64, no line breaks.
 */
package com.huawei.hms.support.log.common;

public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
