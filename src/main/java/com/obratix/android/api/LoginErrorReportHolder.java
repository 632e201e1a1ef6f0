/*
 * Immutable result, code and message from CollectApi.reportLoginWithExtra, kept with the
 * CollectApi that created it.
 */
package com.obratix.android.api;

/**
 * LoginFailureRequest 的上报内容（actionname=login，带消息）
 */
class LoginErrorReportHolder {
    final CollectApi collectApi;
    final int result;
    final int code;
    final String message;

    LoginErrorReportHolder(CollectApi collectApi, int result, int code, String message) {
        this.collectApi = collectApi;
        this.result = result;
        this.code = code;
        this.message = message;
    }
}
