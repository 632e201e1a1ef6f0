/*
 * Writes an exception's stack trace as a warning under one fixed tag, and only while
 * SdkConfig.debugMode is on. A null throwable is ignored.
 */
package com.obratix.android.utils;

import android.util.Log;

import com.obratix.android.model.SdkConfig;

/**
 * 异常日志：仅在调试模式下输出堆栈
 */
public class LogUtils {

    private static final String TAG = "ObraTix";

    public static void printExceptionStackTrace(Throwable e) {
        if (e != null && SdkConfig.debugMode) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }
}
