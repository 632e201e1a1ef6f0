/*
 * Mutable holder for one payment order: amount, currency, order id, product name, notify URL and
 * extra data, each with a getter and setter. Amount and currency are plain strings, so no numeric
 * check, conversion or rounding happens here.
 */
package com.obratix.android.model;

public class PayOrderInfo {
    private String amount;
    private String currency;
    private String extraData;
    private String notifyUrl;
    private String orderId;
    private String productName;
    private String sign;

    public PayOrderInfo() {
        // This is the only place sign is set. With no setter, every instance returns this same
        // constant from getSign.
        this.sign = "Sign=WXPay";
    }

    public String getOrderId() {
        return this.orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductName() {
        return this.productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getAmount() {
        return this.amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return this.currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getNotifyUrl() {
        return this.notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getExtraData() {
        return this.extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getSign() {
        return this.sign;
    }
}
