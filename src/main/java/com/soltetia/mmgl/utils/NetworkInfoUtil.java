package com.soltetia.mmgl.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkInfoUtil {

    /**
     * First non-loopback IPv4 address of the device, or "" when there is none.
     */
    public static String getLocalIp() {
        try {
            // getNetworkInterfaces returns null when none are found; Collections.list then throws
            // and "" is returned.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are skipped, and the first match in enumeration order is
                    // returned.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logError("NetworkInfoUtil", "getLocalIp error:" + Log.getStackTraceString(e));
        }
        return "";
    }

    /**
     * Wifi signal level 0-4, or 0 on failure.
     */
    public static int getWifiSignalLevel() {
        try {
            // Needs ContextHolder to be set; any failure, including a null context, gives 0.
            WifiManager wifiManager = (WifiManager) ContextHolder.getAppContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // Five levels give the range 0-4.
            return WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
        } catch (Exception e) {
            LogUtil.logError("NetworkInfoUtil", "getWifiSignalLevel error:" + Log.getStackTraceString(e));
            return 0;
        }
    }
}
