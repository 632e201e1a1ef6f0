/*
 * Returns one device identifier, resolved on first use and then cached both in memory and in
 * private SharedPreferences. A saved value always wins, so the ID stays the same across launches
 * even if ANDROID_ID later changes. A random UUID is used only when ANDROID_ID is empty or matches
 * the known bad value at first resolution.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备唯一标识：优先ANDROID_ID，取不到时生成UUID并保存，之后一直使用同一个值
 */
public class DeviceIdProvider {

    private static final String PREFS_NAME = "obratix_device";
    private static final String KEY_DEVICE_ID = "device_id";
    /** 部分旧设备共用的错误ANDROID_ID */
    private static final String BAD_ANDROID_ID = "9774d56d682e549c";

    private static DeviceIdProvider instance;
    private final Context context;
    private String deviceId;

    private DeviceIdProvider(Context context) {
        // Keeps the application context so the singleton never holds an Activity; the first
        // caller's context is the one kept, and later ones are ignored.
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceIdProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdProvider(context);
        }
        return instance;
    }

    public synchronized String getDeviceId() {
        if (deviceId != null) {
            return deviceId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(saved)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            saved = !TextUtils.isEmpty(androidId) && !BAD_ANDROID_ID.equals(androidId)
                    ? androidId : UUID.randomUUID().toString();
            // commit writes synchronously, so the value is stored before it is returned.
            prefs.edit().putString(KEY_DEVICE_ID, saved).commit();
        }
        deviceId = saved;
        return deviceId;
    }
}
