/*
 * Stand-in for the ESP-Touch library's network helper, which no registry reached serves. Only the
 * member this plug-in calls.
 */
package com.espressif.iot.esptouch.util;

public class TouchNetUtil {
    /** "aa:bb:cc:dd:ee:ff" to its 6 bytes. */
    public static byte[] parseBssid2bytes(String bssid) {
        String[] parts = bssid.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
