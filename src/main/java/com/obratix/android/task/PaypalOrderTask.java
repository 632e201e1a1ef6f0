/*
 * Checks a recharge order's status by payment id and recharge order number in the background, and
 * keeps the queue in PaymentHelper.bsApi in step with the outcome. The status from checkStatus is
 * stored under "result" with code 1. Statuses 3 and 4 enqueue the order, and any other status
 * dequeues it. A server internal error or any HTTP or IO failure also enqueues the order; other
 * ObraTixExceptionCode errors leave the queue untouched.
 */
package com.obratix.android.task;

import android.content.Context;
import android.os.Bundle;

import com.obratix.android.DynamicLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.callbacklistener.TaskCallBackListener;
import com.obratix.android.helper.PaymentHelper;
import com.obratix.android.model.PaypalOrderInfo;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

public class PaypalOrderTask extends BaseSdkTask {
    public PaypalOrderTask(Context context, TaskCallBackListener listener, Bundle bundle) {
        super(context, listener, bundle);
    }

    protected Bundle processPaypalOrder(String... params) {
        String paymentId = this.bundle.getString("payment_id");
        String rechargeOrderNo = this.bundle.getString("recharge_order_no");
        // The order object is built before the call so that success and failure branches enqueue
        // or dequeue the same identifiers.
        PaypalOrderInfo orderInfo = new PaypalOrderInfo(rechargeOrderNo, paymentId);
        try {
            int result = DynamicLoader.authApi.checkStatus(this.context, rechargeOrderNo, paymentId, true);
            this.bundle.putInt("code", 1);
            this.bundle.putInt("result", result);
            if (result == 3 || result == 4) {
                PaymentHelper.bsApi.enqueue(orderInfo);
            } else {
                PaymentHelper.bsApi.dequeue(orderInfo);
            }
        } catch (ObraTixExceptionCode e) {
            LogUtils.printExceptionStackTrace(e);
            int code = e.mCode;
            String error = e.getErrorMessage();
            if (e.mCode == ObraTixExceptionCode.E_SERVER_INTERNAL_ERROR) {
                PaymentHelper.bsApi.enqueue(orderInfo);
            }
            setError(code, error);
        } catch (HttpException | IOException e) {
            LogUtils.printExceptionStackTrace(e);
            PaymentHelper.bsApi.enqueue(orderInfo);
            // Transport failures report e_code 1 with an empty message.
            setError(1, "");
        }
        return this.bundle;
    }

    protected Object doInBackground(Object[] params) {
        return processPaypalOrder((String[]) params);
    }
}
