package com.talsatra.vpn.helper;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Helper class to get IP address
 *
 * @category VPN
 */
public class InternetHelper {

    /**
     * Get the first non-loopback IP address.
     * When useIPv4 is true, only IPv4 addresses count; when false, only IPv6
     * addresses, returned upper-cased without their zone suffix.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Any address without a ':' counts as IPv4.
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (isIPv4 != useIPv4) {
                            continue;
                        }
                        // The zone suffix is stripped here, e.g. fe80::1%wlan0 becomes FE80::1.
                        if (!isIPv4) {
                            int delim = sAddr.indexOf('%');
                            sAddr = delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                        }
                        return sAddr;
                    }
                }
            }
        } catch (Exception ignored) { }
        // This is reached when no non-loopback address matches or when enumeration throws.
        return "";
    }

    /**
     * Get the Wi-Fi IP address
     */
    public static String getIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getIpAddress packs IPv4 into an int, and formatIpAddress renders it as dotted text. No
        // address yields 0.0.0.0.
        return Formatter.formatIpAddress(wifiInfo.getIpAddress());
    }

}
