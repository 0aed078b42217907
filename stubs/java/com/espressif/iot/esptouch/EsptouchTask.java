/*
 * Stand-in for the ESP-Touch library's provisioning task, which no registry reached serves. The
 * real task sends the Wi-Fi credentials over the air to the devices; this one sends nothing, since
 * no device or radio is rebuilt here. It only waits, bounded, on 127.0.0.1 UDP port 18266 for
 * devices' answers, each a datagram of the device's 6-byte BSSID then its 4-byte IPv4 address.
 * The wait is 60 s, or the milliseconds in the system property esptouch.timeoutMillis.
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EsptouchTask {
    private static final int PORT = 18266;
    private DatagramSocket socket;
    private volatile boolean interrupted;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
    }

    /** Broadcast (true) or multicast: nothing is sent here, so the choice has no effect. */
    public void setPackageBroadcast(boolean broadcast) {
    }

    public synchronized void interrupt() {
        interrupted = true;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * One successful result per device that answers, up to expectCount; one failed result when
     * none answers in time; one cancelled result after interrupt().
     */
    public List<IEsptouchResult> executeForResults(int expectCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        long deadline = System.currentTimeMillis() + Long.getLong("esptouch.timeoutMillis", 60000);
        try (DatagramSocket udp = new DatagramSocket(null)) {
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
            synchronized (this) {
                socket = udp;
            }
            byte[] answer = new byte[10];
            long left;
            while (!interrupted && results.size() < expectCount
                    && (left = deadline - System.currentTimeMillis()) > 0) {
                udp.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(answer, answer.length);
                udp.receive(packet);
                if (packet.getLength() == answer.length) {
                    StringBuilder bssid = new StringBuilder();
                    for (int i = 0; i < 6; i++) {
                        bssid.append(i == 0 ? "" : ":").append(String.format("%02x", answer[i]));
                    }
                    InetAddress address = InetAddress.getByAddress(Arrays.copyOfRange(answer, 6, 10));
                    results.add(new Result(true, false, bssid.toString(), address));
                }
            }
        } catch (IOException e) {
            // the wait timed out, interrupt() closed the socket, or the port could not be had
        }
        if (interrupted) {
            return List.of(new Result(false, true, null, null));
        }
        if (results.isEmpty()) {
            results.add(new Result(false, false, null, null));
        }
        return results;
    }

    private static class Result implements IEsptouchResult {
        private final boolean suc;
        private final boolean cancelled;
        private final String bssid;
        private final InetAddress inetAddress;

        Result(boolean suc, boolean cancelled, String bssid, InetAddress inetAddress) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
            this.inetAddress = inetAddress;
        }

        public boolean isSuc() {
            return suc;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public String getBssid() {
            return bssid;
        }

        public InetAddress getInetAddress() {
            return inetAddress;
        }
    }
}
