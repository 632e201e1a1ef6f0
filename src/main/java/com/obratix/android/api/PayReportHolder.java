/*
 * Immutable value object holding the fields of a payment report: the CollectApi that sends it,
 * result and code integers, amount, order numbers, subject, game currency amount and order
 * signature. Every field is final and set once by the package-private constructor.
 */
package com.obratix.android.api;

/**
 * PayResultRequest 的上报内容（actionname=pay，带订单签名）
 */
class PayReportHolder {
    final CollectApi collectApi;
    final int result;
    final String totalFee;
    final String rechargeOrderNo;
    final String outTradeNo;
    final String subject;
    final String gameMoney;
    final int code;
    /**
     * May be null, because PaymentReportHolder passes null here.
     */
    final String orderSign;

    PayReportHolder(CollectApi collectApi, int result, String totalFee, String rechargeOrderNo,
            String outTradeNo, String subject, String gameMoney, int code, String orderSign) {
        this.collectApi = collectApi;
        this.result = result;
        this.totalFee = totalFee;
        this.rechargeOrderNo = rechargeOrderNo;
        this.outTradeNo = outTradeNo;
        this.subject = subject;
        this.gameMoney = gameMoney;
        this.code = code;
        this.orderSign = orderSign;
    }
}
