/*
 * Serializable pair of an order number and a PayPal payment id. Equality and hashing use both
 * fields and tolerate nulls, so equal pairs collapse in hash-based collections.
 */
package com.obratix.android.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Objects;

public class PaypalOrderInfo implements Serializable {

    private String paymentId;

    private String bsOrder;

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof PaypalOrderInfo)) {
            return false;
        }
        PaypalOrderInfo obj = (PaypalOrderInfo) o;
        // TextUtils.equals counts two nulls as equal, so two infos with both fields null are
        // equal.
        return TextUtils.equals(paymentId, obj.getPaymentId()) && TextUtils.equals(bsOrder, obj.getBsOrder());
    }

    @Override
    public int hashCode() {
        // This agrees with equals: both fields null give 31 * 0 + 0 = 0.
        return 31 * Objects.hashCode(paymentId) + Objects.hashCode(bsOrder);
    }

    /**
     * The order number comes first, then the payment id, which is the reverse of the field
     * declaration order.
     */
    public PaypalOrderInfo(String bsOrder, String paymentId) {
        super();
        this.bsOrder = bsOrder;
        this.paymentId = paymentId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getBsOrder() {
        return bsOrder;
    }

    public void setBsOrder(String bsOrder) {
        this.bsOrder = bsOrder;
    }
}
