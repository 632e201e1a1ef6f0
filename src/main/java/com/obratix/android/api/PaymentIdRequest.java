/*
 * Sends a pay report that includes the payment id through BaseApiRequest's host fallback, filling
 * the owner's shared collectApi params with the order fields and discarding the GET response.
 */
package com.obratix.android.api;

import android.net.Uri;

import com.obratix.android.api.asynchttp.HttpManager;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;

class PaymentIdRequest extends BaseApiRequest {

    final PaymentReportHolder owner;

    PaymentIdRequest(PaymentReportHolder owner) {
        this.owner = owner;
    }

    /**
     * 支付日志请求 ( 带支付id )
     */
    public Void sendReport(String url) throws HttpException, IOException {
        Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
        owner.collectApi.params.put("res", owner.result + "");
        owner.collectApi.params.put("total_fee", owner.totalFee + "");
        owner.collectApi.params.put("recharge_order_no", owner.rechargeOrderNo + "");
        owner.collectApi.params.put("out_trade_no", owner.outTradeNo);
        owner.collectApi.params.put("subject", owner.subject);
        owner.collectApi.params.put("game_money", owner.gameMoney + "");
        owner.collectApi.params.put("code", owner.code + "");
        owner.collectApi.params.put("actionname", "pay");
        // payment_id goes in as it is, after actionname; the order of put calls does not matter,
        // since each key holds one value.
        owner.collectApi.params.put("payment_id", owner.paymentId);
        CollectApi.appendParams(owner.collectApi.params, urlBuilder);

        // No trailing & is added, and a plain HttpGet is used where the other collectApi reports
        // go through HttpDNSConfig.queryCacheGet.
        url = urlBuilder.build().toString();
        HttpGet httpRequest = new HttpGet(url);
        httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        HttpManager.executeForString(owner.collectApi.context, httpRequest);

        return null;
    }

    @Override
    public Object sendUrl(String url) throws HttpException, IOException {
        return sendReport(url);
    }
}
