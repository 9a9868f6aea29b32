/*
 * Builds the device's Wi-Fi MAC address as twelve upper-case hex digits. It tries WifiManager
 * first and normalizes the result. If that gives nothing, or gives the placeholder, it falls back
 * to the wlan0 network interface. The placeholder is the last resort.
 */
package com.belrito.android.common.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belrito.android.utils.Log;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Facts about the device the server-side configuration depends on.
 */
public class DeviceUtils {

    private static final String TAG = Log.getTagClient(DeviceUtils.class);

    /**
     * Treated as no usable address: a reading equal to it triggers the fallback, and it is
     * returned when nothing else is found.
     */
    private static final String UNKNOWN_MAC = "020000000000";

    private DeviceUtils() {
    }

    /**
     * The Wi-Fi MAC address as BroadWorks names a locked device's configuration file:
     * twelve upper-case hex digits without separators.
     */
    public static String getBWMACNumber(Context context) {
        String mac = null;
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            mac = info == null ? null : normalize(info.getMacAddress());
        } catch (Exception e) {
            Log.e(TAG, "Wi-Fi MAC address not readable", e);
        }
        // Reached when WifiManager was missing, threw an exception, or reported the placeholder.
        if (mac == null || UNKNOWN_MAC.equals(mac)) {
            try {
                for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] address = nif.getHardwareAddress();
                    // Only the interface named wlan0 with a readable hardware address replaces
                    // mac.
                    if ("wlan0".equalsIgnoreCase(nif.getName()) && address != null) {
                        StringBuilder sb = new StringBuilder();
                        for (byte b : address) {
                            // Each byte becomes two hex digits, negative bytes included: the byte
                            // -1 gives "FF".
                            sb.append(String.format(Locale.US, "%02X", b));
                        }
                        mac = sb.toString();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Network interfaces not readable", e);
            }
        }
        // Never returns null.
        return mac == null ? UNKNOWN_MAC : mac;
    }

    private static String normalize(String mac) {
        // "aa:bb-cc" gives "AABBCC".
        return mac == null ? null : mac.replace(":", "").replace("-", "").toUpperCase(Locale.US);
    }
}
