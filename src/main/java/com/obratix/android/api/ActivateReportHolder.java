/*
 * Carries the parameter map that CollectActivateRequest sends, plus a Context; the map is kept by
 * reference, not copied.
 */
package com.obratix.android.api;

import android.content.Context;

import java.util.Map;

/**
 * CollectActivateRequest 的上报内容：原样发送的参数表（含 actionname）
 */
class ActivateReportHolder {
    final Map<String, String> params;
    final Context context;

    ActivateReportHolder(Map<String, String> params, Context context) {
        this.params = params;
        this.context = context;
    }
}
