/*
 * Sends a pay report carrying an external user id through BaseApiRequest's host fallback. sendUrl
 * fills the owner's shared collectApi params, appends them as the query with a trailing &, and
 * issues a GET whose response is discarded.
 */
package com.obratix.android.api;

import android.net.Uri;

import com.obratix.android.api.asynchttp.HttpDNSConfig;
import com.obratix.android.api.asynchttp.HttpManager;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;

class ExternalPayRequest extends BaseApiRequest {

    final ExternalPayReportHolder owner;

    ExternalPayRequest(ExternalPayReportHolder owner) {
        this.owner = owner;
    }

    /**
     * 支付日志请求 ( 带外部用户id )
     */
    public Void sendReport(String url) throws HttpException, IOException {
        Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
        owner.collectApi.params.put("res", owner.result + "");
        owner.collectApi.params.put("total_fee", owner.totalFee + "");
        owner.collectApi.params.put("recharge_order_no", owner.rechargeOrderNo + "");
        // String fields go in as they are, while numeric fields go through + ""; every entry stays
        // in the shared map after the call.
        owner.collectApi.params.put("out_trade_no", owner.outTradeNo);
        owner.collectApi.params.put("subject", owner.subject);
        owner.collectApi.params.put("game_money", owner.gameMoney + "");
        owner.collectApi.params.put("code", owner.code + "");
        // external_uid is the field that sets this pay report apart from the order_sign and
        // payment_id variants.
        owner.collectApi.params.put("external_uid", owner.externalUid);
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
