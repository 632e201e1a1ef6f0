/*
 * Value object holding ip, host, flag, product, code and an optional target URL, plus a result
 * field that is set only after construction. The two full constructors differ only in whether
 * targetUrl is given. The no-argument constructor leaves strings null and ints 0. Only targetUrl,
 * flag and result have setters. Code has no getter and appears only in toString.
 */
package com.obratix.android.model;

public class UnicomUser {
    private String code;
    private int flag;
    private String host;
    private String ip;
    private int product;
    private String targetUrl;
    // 免流地址的结果：0 使用 targetUrl，1 回退到原地址
    private int result;

    public UnicomUser(String ip, String host, int flag, int product, String code) {
        this.ip = ip;
        this.host = host;
        this.flag = flag;
        this.product = product;
        this.code = code;
    }

    /**
     * Same as the five-argument constructor plus targetUrl; result still starts at 0.
     */
    public UnicomUser(String ip, String host, int flag, int product, String code, String targetUrl) {
        this.ip = ip;
        this.host = host;
        this.flag = flag;
        this.product = product;
        this.code = code;
        this.targetUrl = targetUrl;
    }

    public UnicomUser() {
    }

    public String getTargetUrl() {
        return this.targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getIp() {
        return this.ip;
    }

    public String getHost() {
        return this.host;
    }

    public int getFlag() {
        return this.flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getProduct() {
        return this.product;
    }

    public int getResult() {
        return this.result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // The text covers every field except result.
        return "UnicomBiliUser{ip='" + this.ip + '\'' + "" + this.host + '\'' + ", flag=" + this.flag + ", product=" + this.product + ", mCode='" + this.code + '\'' + ", target_url='" + this.targetUrl + '\'' + '}';
    }
}
