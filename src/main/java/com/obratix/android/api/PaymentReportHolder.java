package com.obratix.android.api;

/**
 * PaymentIdRequest 的上报内容（actionname=pay，带支付id）
 */
class PaymentReportHolder {
    final CollectApi collectApi;
    final int result;
    final String totalFee;
    final String rechargeOrderNo;
    final String outTradeNo;
    final String subject;
    final String gameMoney;
    final int code;
    final String paymentId;

    PaymentReportHolder(CollectApi collectApi, int result, String totalFee, String rechargeOrderNo,
            String outTradeNo, String subject, String gameMoney, int code, String paymentId) {
        this.collectApi = collectApi;
        this.result = result;
        this.totalFee = totalFee;
        this.rechargeOrderNo = rechargeOrderNo;
        this.outTradeNo = outTradeNo;
        this.subject = subject;
        this.gameMoney = gameMoney;
        this.code = code;
        this.paymentId = paymentId;
    }
}
