package com.obratix.android.api;

/**
 * ExternalPayRequest 的上报内容（actionname=pay，带外部用户id）
 */
class ExternalPayReportHolder {
    final CollectApi collectApi;
    final int result;
    final String totalFee;
    final String rechargeOrderNo;
    final String outTradeNo;
    final String subject;
    final String gameMoney;
    final int code;
    final String externalUid;

    ExternalPayReportHolder(CollectApi collectApi, int result, String totalFee, String rechargeOrderNo,
            String outTradeNo, String subject, String gameMoney, int code, String externalUid) {
        this.collectApi = collectApi;
        this.result = result;
        this.totalFee = totalFee;
        this.rechargeOrderNo = rechargeOrderNo;
        this.outTradeNo = outTradeNo;
        this.subject = subject;
        this.gameMoney = gameMoney;
        this.code = code;
        this.externalUid = externalUid;
    }
}
