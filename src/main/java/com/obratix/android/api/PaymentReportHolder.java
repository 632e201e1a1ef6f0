/*
 * Adds a payment id to the pay report. The constructor forwards the shared fields to
 * PayReportHolder with a null orderSign, so this subtype never carries a signature.
 */
package com.obratix.android.api;

/**
 * PaymentIdRequest 的上报内容（actionname=pay，带支付id，无订单签名）
 */
class PaymentReportHolder extends PayReportHolder {
    final String paymentId;

    PaymentReportHolder(CollectApi collectApi, int result, String totalFee, String rechargeOrderNo,
            String outTradeNo, String subject, String gameMoney, int code, String paymentId) {
        super(collectApi, result, totalFee, rechargeOrderNo, outTradeNo, subject, gameMoney, code, null);
        this.paymentId = paymentId;
    }
}
