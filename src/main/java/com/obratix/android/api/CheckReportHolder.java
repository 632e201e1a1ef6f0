/*
 * Bundles the CollectApi and the five check strings from CollectApi.logCheck, in the same order,
 * for CheckResultRequest; every field is final and set once.
 */
package com.obratix.android.api;

/**
 * CheckResultRequest 的上报内容（actionname=check）
 */
class CheckReportHolder {
    final CollectApi collectApi;
    final String result;
    final String localCheck;
    final String serverCheck;
    final String method;
    final String content;

    CheckReportHolder(CollectApi collectApi, String result, String localCheck,
                      String serverCheck, String method, String content) {
        this.collectApi = collectApi;
        this.result = result;
        this.localCheck = localCheck;
        this.serverCheck = serverCheck;
        this.method = method;
        this.content = content;
    }
}
