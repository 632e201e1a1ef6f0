/*
 * A pay report holder that passes null as the order signature to PayReportHolder and adds the
 * external user id that CollectApi.logPayAlt supplies.
 */
package com.obratix.android.api;

/**
 * ExternalPayRequest 的上报内容（actionname=pay，带外部用户id，无订单签名）
 */
class ExternalPayReportHolder extends PayReportHolder {
    final String externalUid;

    ExternalPayReportHolder(CollectApi collectApi, int result, String totalFee, String rechargeOrderNo,
            String outTradeNo, String subject, String gameMoney, int code, String externalUid) {
        super(collectApi, result, totalFee, rechargeOrderNo, outTradeNo, subject, gameMoney, code, null);
        this.externalUid = externalUid;
    }
}
