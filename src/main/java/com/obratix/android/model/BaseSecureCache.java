/*
 * Wraps two SecurePreferences stores for subclasses: a per-cache store opened under the given
 * cache name with the device id, and a shared token store opened with this class's package name.
 * The device id comes from SdkConfig.deviceId. When that is empty, it is fetched from
 * DeviceIdProvider and written back, so later caches reuse it. Subclasses call put, get and clear
 * for their own store, and the Token variants for the shared store.
 */
package com.obratix.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.obratix.android.utils.DeviceIdProvider;
import com.obratix.android.utils.SecurePreferences;

public abstract class BaseSecureCache {
    private String packageName;
    private SecurePreferences prefs;
    private SecurePreferences tokenPrefs;

    public BaseSecureCache(Context context, String cacheName, boolean withAccessToken) {
        // Both stores receive the application context, not the caller's context.
        context = context.getApplicationContext();
        if (TextUtils.isEmpty(this.packageName)) {
            this.packageName = BaseSecureCache.class.getPackage().getName();
        }
        try {
            // The device id is cached once and used as the key of the per-cache preferences
            String uuid = SdkConfig.deviceId;
            if (TextUtils.isEmpty(uuid)) {
                SdkConfig.deviceId = DeviceIdProvider.getInstance(context).getDeviceId();
                uuid = SdkConfig.deviceId;
            }
            // withAccessToken is only passed through to the per-cache store; the token store is
            // always opened with true.
            this.prefs = new SecurePreferences(context, cacheName, uuid, withAccessToken);
            if (this.tokenPrefs == null) {
                this.tokenPrefs = new SecurePreferences(context, "bili_access_token", this.packageName, true);
            }
        } catch (Exception e) {
        }
    }

    public void put(String key, String value) {
        this.prefs.put(key, value);
    }

    public String get(String key) {
        return this.prefs.getString(key);
    }

    public void clear() {
        this.prefs.clear();
    }

    public void putToken(String key, String value) {
        this.tokenPrefs.put(key, value);
    }

    public String getToken(String key) {
        return this.tokenPrefs.getString(key);
    }

    public void clearToken() {
        this.tokenPrefs.clear();
    }
}
