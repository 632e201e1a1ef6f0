/*
 * Immutable result and code from CollectApi.reportLogin, kept with the CollectApi that created it.
 */
package com.obratix.android.api;

/**
 * LoginResultRequest 的上报内容（actionname=login）
 */
class LoginReportHolder {
    final CollectApi collectApi;
    final int result;
    final int code;

    LoginReportHolder(CollectApi collectApi, int result, int code) {
        this.collectApi = collectApi;
        this.result = result;
        this.code = code;
    }
}
