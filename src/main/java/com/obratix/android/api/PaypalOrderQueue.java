package com.obratix.android.api;

import android.content.Context;

import com.obratix.android.DynamicLoader;
import com.obratix.android.model.PaypalOrderInfo;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Keeps PayPal orders in the "obratix_paypal_order" store until the server reports a final
 * status.
 */
public class PaypalOrderQueue extends PersistentRetryQueue {

    private Context context;

    public PaypalOrderQueue(Context context) {
        super("obratix_paypal_order", "paypal_verify");
        this.context = context;
    }

    public boolean verifyOrder(PaypalOrderInfo orderInfo) {
        int checkStatus;
        try {
            checkStatus = DynamicLoader.authApi.checkStatus(context, orderInfo.getBsOrder(), orderInfo.getPaymentId(), false);
        } catch (HttpException | IOException e) {
            // A network failure keeps the order queued for the next retry.
            LogUtils.printExceptionStackTrace(e);
            return true;
        }
        // A status of 1 or 2 ends retrying. Any other status keeps the order queued.
        return checkStatus != 1
                && checkStatus != 2;
    }

    @Override
    public boolean process(Object item) {
        return verifyOrder((PaypalOrderInfo) item);
    }

}
