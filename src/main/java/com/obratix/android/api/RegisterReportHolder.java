/*
 * Immutable registration report holder: the sending CollectApi plus result and code integers,
 * fixed at construction.
 */
package com.obratix.android.api;

/**
 * RegisterResultRequest 的上报内容（actionname=reg）
 */
class RegisterReportHolder {
    final CollectApi collectApi;
    final int result;
    final int code;

    RegisterReportHolder(CollectApi collectApi, int result, int code) {
        this.collectApi = collectApi;
        this.result = result;
        this.code = code;
    }
}
