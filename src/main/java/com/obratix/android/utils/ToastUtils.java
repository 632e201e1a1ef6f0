/*
 * Shows toasts with the standard short or long duration, which is the only difference between its
 * two methods.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast提示，须在主线程调用；message为null时按空串显示
 */
public class ToastUtils {

    public static void showShort(Context context, String message) {
        Toast.makeText(context, message == null ? "" : message, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, String message) {
        Toast.makeText(context, message == null ? "" : message, Toast.LENGTH_LONG).show();
    }
}
