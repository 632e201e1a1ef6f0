/*
 * Extracts the host name from URL text, accepting text that has no scheme.
 */
package com.obratix.android.utils;

import android.net.Uri;
import android.text.TextUtils;

/**
 * URL工具
 */
public class UriUtils {

    /**
     * 取URL的主机名；没有协议头时按http解析，解析不出时返回原串
     */
    public static String getHostFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            host = Uri.parse("http://" + url).getHost();
        }
        return host != null ? host : url;
    }
}
