/*
 * Sends a check report through BaseApiRequest's host fallback: sendUrl turns the chosen host into
 * a GET whose query is the owner's shared params plus the check results, and the response text is
 * discarded.
 */
package com.obratix.android.api;

import android.net.Uri;

import com.obratix.android.api.asynchttp.HttpDNSConfig;
import com.obratix.android.api.asynchttp.HttpManager;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;

class CheckResultRequest extends BaseApiRequest {

    final CheckReportHolder owner;

    CheckResultRequest(CheckReportHolder owner) {
        this.owner = owner;
    }

    /**
     * 检测日志请求
     */
    public Void sendReport(String url) throws HttpException, IOException {
        Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
        // Values are written into owner.collectApi.params itself, so they stay in that map after
        // this call; + "" turns numbers into text and null into "null".
        owner.collectApi.params.put("res", owner.result + "");
        owner.collectApi.params.put("local_check", owner.localCheck + "");
        owner.collectApi.params.put("server_check", owner.serverCheck + "");
        owner.collectApi.params.put("method", owner.method + "");
        owner.collectApi.params.put("content", owner.content + "");
        owner.collectApi.params.put("actionname", "check");
        CollectApi.appendParams(owner.collectApi.params, urlBuilder);

        // A trailing & is added after the encoded query.
        url = urlBuilder.build().toString() + "&";
        HttpGet httpRequest = HttpDNSConfig.queryCacheGet(url);
        httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        HttpManager.executeForString(owner.collectApi.context, httpRequest);

        // Returns null whenever it does not throw, so the request methods also return null on
        // success.
        return null;
    }

    @Override
    public Object sendUrl(String url) throws HttpException, IOException {
        return sendReport(url);
    }
}
