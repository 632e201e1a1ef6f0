/*
 * Mutable pair of a CollectApi and an error-log text.
 */
package com.obratix.android.api;

/**
 * ErrorLogRequest 的上报内容（actionname=error_log）
 */
class ErrorLogReportHolder {
    CollectApi collectApi;
    String errorLog;
}
