/*
 * Two static helpers: one scans network interfaces for a hardware address, the other builds a
 * pipe-separated device description.
 */
package com.obratix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 设备网络信息、设备描述
 */
public class DeviceInfoUtils {

    /**
     * 取wlan0（没有时取第一块有硬件地址的网卡）的MAC地址，格式aa:bb:cc:dd:ee:ff；取不到时返回空串，不返回null
     */
    public static String getMacAddress(Context context) {
        String result = "";
        try {
            // Returns wlan0's address as soon as it is seen, otherwise the first non-empty
            // address; an exception stops the scan and returns what was found so far, or empty.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Masking gives an unsigned value, so byte -16 prints as f0; each byte is two
                    // hex digits, e.g. 6 bytes give 17 characters with the colons.
                    sb.append(String.format("%02x", b & 0xFF));
                }
                if ("wlan0".equals(nif.getName())) {
                    return sb.toString();
                }
                if (result.length() == 0) {
                    result = sb.toString();
                }
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return result;
    }

    /**
     * 设备描述，供统计上报
     *
     * @return 形如"品牌|型号|系统版本|API级别|宽*高"
     */
    public static String getDeviceInfo(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Screen size comes from the activity's DisplayMetrics, e.g. a 1080 by 2340 pixel screen
        // ends the string with |1080*2340.
        return Build.BRAND + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|"
                + Build.VERSION.SDK_INT + "|" + metrics.widthPixels + "*" + metrics.heightPixels;
    }
}
