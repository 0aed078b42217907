/*
 * Stand-in for the ESP-Touch library's result type, which no registry reached serves: one device
 * that answered, or the end of a provisioning run with none. Only the members this plug-in calls.
 */
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    boolean isSuc();

    boolean isCancelled();

    /** The device's BSSID as "aa:bb:cc:dd:ee:ff". */
    String getBssid();

    InetAddress getInetAddress();
}
