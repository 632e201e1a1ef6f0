/*
 * Sends a login report through BaseApiRequest's host fallback, adding result and code to the
 * owner's shared collectApi params and discarding the GET response.
 */
package com.obratix.android.api;

import android.net.Uri;

import com.obratix.android.api.asynchttp.HttpDNSConfig;
import com.obratix.android.api.asynchttp.HttpManager;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;

class LoginResultRequest extends BaseApiRequest {

    final LoginReportHolder owner;

    LoginResultRequest(LoginReportHolder owner) {
        this.owner = owner;
    }

    /**
     * 登录日志请求
     */
    public Void sendReport(String url) throws HttpException, IOException {
        Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
        // These entries overwrite any res and code left in the shared map by an earlier report.
        owner.collectApi.params.put("res", owner.result + "");
        owner.collectApi.params.put("code", owner.code + "");
        owner.collectApi.params.put("actionname", "login");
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
