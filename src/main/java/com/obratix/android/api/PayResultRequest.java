/*
 * Sends a pay report that includes the order signature through BaseApiRequest's host fallback. The
 * owner's order fields go into the shared collectApi params, which become the query with a
 * trailing &, and the GET response is discarded.
 */
package com.obratix.android.api;

import android.net.Uri;

import com.obratix.android.api.asynchttp.HttpDNSConfig;
import com.obratix.android.api.asynchttp.HttpManager;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;

class PayResultRequest extends BaseApiRequest {

    final PayReportHolder owner;

    PayResultRequest(PayReportHolder owner) {
        this.owner = owner;
    }

    /**
     * 支付日志请求( 带订单签名 )
     */
    public Void sendReport(String url) throws HttpException, IOException {
        Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
        owner.collectApi.params.put("res", owner.result + "");
        owner.collectApi.params.put("total_fee", owner.totalFee + "");
        owner.collectApi.params.put("recharge_order_no", owner.rechargeOrderNo + "");
        // out_trade_no, subject and order_sign go in as they are, while the numeric fields go
        // through + "", which turns null into "null".
        owner.collectApi.params.put("out_trade_no", owner.outTradeNo);
        owner.collectApi.params.put("subject", owner.subject);
        owner.collectApi.params.put("game_money", owner.gameMoney + "");
        owner.collectApi.params.put("code", owner.code + "");
        // order_sign is what distinguishes this report from the external_uid and payment_id
        // variants.
        owner.collectApi.params.put("order_sign", owner.orderSign);
        owner.collectApi.params.put("actionname", "pay");
        CollectApi.appendParams(owner.collectApi.params, urlBuilder);

        url = urlBuilder.build().toString() + "&";
        HttpGet httpRequest = HttpDNSConfig.queryCacheGet(url);
        httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        HttpManager.executeForString(owner.collectApi.context, httpRequest);

        return null;
    }

    @Override
    public Object sendUrl(String url) throws HttpException, IOException {
        return sendReport(url);
    }
}
