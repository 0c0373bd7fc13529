/*
 * Reads the device's network state for the push SDK: getNetworkType folds the active connection
 * into one small code, and getIpAddress scans the interfaces for a local IPv4 address. Both ask
 * the platform afresh on each call and keep no state.
 */
package com.qihoo360.pushsdk.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtil {

    /**
     * Returns 99 without a connected network, ConnectivityManager.TYPE_WIFI for Wi-Fi (and any other
     * fixed link), and for mobile 2, 3 or 4 by the 2G / 3G / 4G class of its subtype, else
     * ConnectivityManager.TYPE_MOBILE.
     */
    public static int getNetworkType(Context context) {
        // A missing ConnectivityManager is treated like having no network, giving 99 instead of a
        // NullPointerException.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 99;
        }
        // Every non-mobile type is reported as TYPE_WIFI, so callers cannot tell Wi-Fi from other
        // fixed links.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return ConnectivityManager.TYPE_WIFI;
        }
        // The subtype picks the generation: an HSPA link returns 3 and LTE returns 4, while a
        // subtype not listed, such as an unknown one, falls to TYPE_MOBILE.
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return 2;
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            return 3;
        case TelephonyManager.NETWORK_TYPE_LTE:
            return 4;
        default:
            return ConnectivityManager.TYPE_MOBILE;
        }
    }

    /**
     * Returns the first non-loopback IPv4 address of the device, or null.
     */
    public static String getIpAddress() {
        try {
            // Interfaces are walked in the order the platform lists them, so on a device with
            // several active links that order decides which address is returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A four-byte raw address means IPv4; 16-byte IPv6 addresses and loopback
                    // addresses are skipped.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // A failure while enumerating ends the scan and yields null, the same as a device with
            // no usable address.
            Logger.d("NetUtil", "getIpAddress exception", e);
        }
        return null;
    }
}
