package com.obratix.android.utils;

/**
 * 本地库libbsutils的JNI接口（库由ObraTix载入）
 */
public class BSJNIUtils {

    /**
     * 开启HTTP-DNS解析
     *
     * @return 本地库的返回码
     */
    public static native int httpDnsEnterprise();
}
