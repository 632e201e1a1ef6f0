/*
 * Reads and writes plain string settings in one private SharedPreferences file, always opened
 * through the application context.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK的普通（不加密）配置存储，全部存于同一个SharedPreferences文件
 */
public class PrefsUtils {

    private static final String PREFS_NAME = "obratix_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return 保存的值，没有时返回null
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background, unlike the
        // synchronous commit used in SecurePreferences. A null value removes the key.
        prefs(context).edit().putString(key, value).apply();
    }
}
