/*
 * Sends an error-log report through BaseApiRequest's host fallback: the owner's log text is put
 * into the shared collectApi params under action error_log, the params become the query with a
 * trailing &, and the GET response is discarded.
 */
package com.obratix.android.api;

import android.net.Uri;

import com.obratix.android.api.asynchttp.HttpDNSConfig;
import com.obratix.android.api.asynchttp.HttpManager;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;

class ErrorLogRequest extends BaseApiRequest {

    final ErrorLogReportHolder owner;

    ErrorLogRequest(ErrorLogReportHolder owner) {
        this.owner = owner;
    }

    /**
     * 错误日志上报请求
     */
    public Void sendReport(String url) throws HttpException, IOException {
        Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
        // errorLog is put without + "", so a null value stays null in the map; the entry remains
        // in the shared map after the call.
        owner.collectApi.params.put("error_log", owner.errorLog);
        owner.collectApi.params.put("actionname", "error_log");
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
