/*
 * Sends an activity report built from the owner's own params and context, using shared preferences
 * so that an activate report goes out only until one send has completed. sendUrl delegates here,
 * so BaseApiRequest's host fallback applies.
 */
package com.obratix.android.api;

import android.net.Uri;
import android.text.TextUtils;

import com.obratix.android.api.asynchttp.HttpDNSConfig;
import com.obratix.android.api.asynchttp.HttpManager;
import com.obratix.android.utils.PrefsUtils;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;

class CollectActivateRequest extends BaseApiRequest {

    final ActivateReportHolder owner;

    CollectActivateRequest(ActivateReportHolder owner) {
        this.owner = owner;
    }

    /**
     * 数据上报请求, 激活只上报一次
     */
    public Void sendReport(String url) throws HttpException, IOException {
        // An activate report is skipped once collectApi_activate holds a non-empty value; other
        // action names are always sent.
        if ((owner.params.get("actionname").equals("activate")) && (!TextUtils.isEmpty(PrefsUtils.getString(owner.context, "collectApi_activate")))) {
            return null;
        }

        Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
        CollectApi.appendParams(owner.params, urlBuilder);

        // No trailing & is added here, unlike the collectApi-based reports.
        url = urlBuilder.build().toString();

        HttpGet httpRequest = HttpDNSConfig.queryCacheGet(url);
        httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        HttpManager.executeForString(owner.context, httpRequest);

        // The flags are stored only after executeForString returns, so a failed send leaves them
        // unset and a later activate report is sent again.
        if (owner.params.get("actionname").equals("create_role")) {
            PrefsUtils.putString(owner.context, "collectApi_create_role", "create_role");
        }

        if (owner.params.get("actionname").equals("activate")) {
            PrefsUtils.putString(owner.context, "collectApi_activate", "activate");
        }

        return null;
    }

    @Override
    public Object sendUrl(String url) throws HttpException, IOException {
        return sendReport(url);
    }
}
