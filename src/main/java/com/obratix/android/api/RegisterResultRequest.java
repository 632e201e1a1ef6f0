/*
 * Sends a registration report through BaseApiRequest's host fallback, adding result and code to
 * the owner's shared collectApi params under action reg and discarding the GET response.
 */
package com.obratix.android.api;

import android.net.Uri;

import com.obratix.android.api.asynchttp.HttpDNSConfig;
import com.obratix.android.api.asynchttp.HttpManager;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;

class RegisterResultRequest extends BaseApiRequest {

    final RegisterReportHolder owner;

    RegisterResultRequest(RegisterReportHolder owner) {
        this.owner = owner;
    }

    /**
     * Returns null whenever it does not throw; an HttpException or IOException from the send lets
     * the base class try other hosts.
     */
    public Void sendReport(String url) throws HttpException, IOException {
        Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
        owner.collectApi.params.put("res", owner.result + "");
        owner.collectApi.params.put("code", owner.code + "");
        owner.collectApi.params.put("actionname", "reg");
        CollectApi.appendParams(owner.collectApi.params, urlBuilder);

        // The trailing & follows the encoded query, as in the other collectApi reports.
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
