package com.obratix.android.api;

/**
 * ErrorLogRequest 的上报内容（actionname=error_log）
 */
class ErrorLogReportHolder {
    final CollectApi collectApi;
    final String errorLog;

    ErrorLogReportHolder(CollectApi collectApi, String errorLog) {
        this.collectApi = collectApi;
        this.errorLog = errorLog;
    }
}
