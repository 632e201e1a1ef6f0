/*
 * Builds GET requests whose parameters sit in the URL query, with caching disabled.
 */
package com.obratix.android.api.asynchttp;

import org.apache.http.client.methods.HttpGet;

/**
 * 构造上报/接口用的 GET 请求
 */
public class HttpDNSConfig {

    /**
     * 参数都在 url 的查询串里；带 no-cache，避免中间缓存把同一查询的旧响应返回。
     */
    public static HttpGet queryCacheGet(String url) {
        HttpGet get = new HttpGet(url);
        get.setHeader("Cache-Control", "no-cache");
        get.setHeader("Pragma", "no-cache");
        return get;
    }
}
