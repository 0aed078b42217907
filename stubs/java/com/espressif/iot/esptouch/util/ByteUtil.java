/*
 * Stand-in for the ESP-Touch library's byte helper, which no registry reached serves. Only the
 * member this plug-in calls.
 */
package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {
    /** The string's UTF-8 bytes. */
    public static byte[] getBytesByString(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }
}
