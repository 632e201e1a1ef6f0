package com.obratix.android.utils;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * 设备描述，供统计上报
 */
public class DeviceInfo2 {

    /**
     * @return 形如"品牌|型号|系统版本|API级别|宽*高"
     */
    public static String getDeviceInfo(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Build.BRAND + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|"
                + Build.VERSION.SDK_INT + "|" + metrics.widthPixels + "*" + metrics.heightPixels;
    }
}
