package com.calberio.nassdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Network checks and the phone's own MAC address.
 */
public class NetWorkUtils {

    public static boolean isNetworkAvailable2(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The MAC of the phone's Wi-Fi interface (wlan0) as lower-case "aa:bb:cc:dd:ee:ff". Without a
     * wlan0, the first interface that is up, not loopback and has a hardware address is used.
     * Returns null when there is none.
     */
    public static String getMac() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            String mac = formatMac(wlan);
            if (mac != null) {
                return mac;
            }
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            if (all == null) {
                return null;
            }
            for (NetworkInterface ni : Collections.list(all)) {
                if (ni.isLoopback() || !ni.isUp()) {
                    continue;
                }
                mac = formatMac(ni);
                if (mac != null) {
                    return mac;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String formatMac(NetworkInterface ni) throws SocketException {
        if (ni == null) {
            return null;
        }
        byte[] addr = ni.getHardwareAddress();
        if (addr == null || addr.length != 6) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addr.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", addr[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Blocking check, for a worker thread, that the phone has a usable network: some interface
     * is up and holds a non-loopback address.
     */
    public static boolean ping() {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            if (all == null) {
                return false;
            }
            for (NetworkInterface ni : Collections.list(all)) {
                if (ni.isLoopback() || !ni.isUp()) {
                    continue;
                }
                List<InetAddress> addrs = Collections.list(ni.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
