/*
 * Static helpers that open the pre-pay and tourist pay screens and run a PayPal payment from start
 * to verification. startPayPalPayment splits key=value parameters into the shared payParams array
 * and starts the PayPal service through initPayPalService. It then launches the PayPal SDK
 * activity with request code 12306. The host activity must pass its result to onPayPalResult with
 * that same code; that method reads the confirmation and hands the payment id and the stored order
 * number to bsApi and to a server check. initBsApi has to run before a successful result arrives,
 * because bsApi is null until then.
 */
package com.obratix.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.obratix.android.DynamicLoader;
import com.obratix.android.activity.PaymentActivity;
import com.obratix.android.activity.PrePayActivity;
import com.obratix.android.activity.TouristActivity;
import com.obratix.android.api.PaypalOrderQueue;
import com.obratix.android.callbacklistener.TaskCallBackListener;
import com.obratix.android.model.PaypalOrderInfo;
import com.obratix.android.utils.LogUtils;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;

/**
 * 处理PaymentActivity中的逻辑 .
 */
public class PaymentHelper {
    /**
     * paypal支付所需要的参数
     */
    private static String[] payParams = new String[5];

    /**
     * Paypal的配置
     */
    private static PayPalConfiguration payPalConfig;

    /**
     * 验证paypal订单的接口
     */
    public static PaypalOrderQueue bsApi;

    /**
     * Writes intent=prePay into the caller's own Bundle, so the passed object is changed. It then
     * opens PrePayActivity with all of that bundle's extras.
     */
    public static void startPrePay(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, PrePayActivity.class);
        bundle.putString("intent", "prePay");
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Same pattern as startPrePay, but it tags the bundle with touristpay and opens
     * TouristActivity.
     */
    public static void startTouristPay(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, TouristActivity.class);
        bundle.putString("intent", "touristpay");
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * 初始化paypal服务
     */
    public static boolean initPayPalService(Context context, String clientId) {
        // A new configuration is built only for a non-empty client id that differs from the one
        // cached in payParams[0]. Example: the first call with id A builds the config and starts
        // the service. A second call with A skips the restart and returns true. A call with an
        // empty id before any config exists returns false.
        if (!TextUtils.isEmpty(clientId) && !TextUtils.equals(clientId, payParams[0])) {
            payPalConfig = new PayPalConfiguration()
                    .environment("live")
                    .clientId(clientId);
            payParams[0] = clientId;

            // The configuration reaches PayPalService as an extra under the SDK's configuration
            // key. The same key is reused when the payment activity is launched.
            Intent intent = new Intent(context, PayPalService.class);
            intent.putExtra("com.paypal.android.sdk.paypalConfiguration", payPalConfig);
            context.startService(intent);
        }
        // This is true once any config has been built, even when this call's id was empty and an
        // earlier config is reused.
        return payPalConfig != null;
    }

    /**
     * payParams[0] keeps its client id after the stop. A later initPayPalService call with that
     * same id therefore returns true without starting the service again.
     */
    public static void stopPayPalService(Context context) {
        Intent intent = new Intent(context, PayPalService.class);
        context.stopService(intent);
    }

    public static boolean startPayPalPayment(String[] params, PaymentActivity activity) {
        // Slots 1 to 4 are cleared so values from an earlier payment never carry into this one.
        // Slot 0 holds the client id and is kept so the service is not restarted needlessly.
        payParams[1] = "";
        payParams[2] = "";
        payParams[3] = "";
        payParams[4] = "";
        String clientId = "";
        // Each param is matched by substring, and the first matching branch wins, in the order
        // amount, cry, subject, clientId, rechargeOrderNo. replace strips every occurrence of the
        // prefix, so amount=9.99 becomes 9.99.
        for (String param : params) {
            if (param.contains("amount=")) {
                payParams[1] = param.replace("amount=", "");
            } else if (param.contains("cry=")) {
                payParams[2] = param.replace("cry=", "");
            } else if (param.contains("subject=")) {
                payParams[3] = param.replace("subject=", "");
                // The subject arrives URL-encoded, so Gem%20Pack becomes Gem Pack. If decoding
                // fails, the still-encoded text is kept.
                try {
                    payParams[3] = URLDecoder.decode(payParams[3], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LogUtils.printExceptionStackTrace(e);
                }
            } else if (param.contains("clientId=")) {
                clientId = param.replace("clientId=", "");
            } else if (param.contains("rechargeOrderNo=")) {
                payParams[4] = param.replace("rechargeOrderNo=", "");
            }
        }
        // An empty clientId fails here only when no config exists from an earlier call; otherwise
        // the earlier config is reused.
        if (!initPayPalService(activity, clientId)) {
            activity.onFailure("paypal支付失败", 6005);
        } else {
            // BigDecimal throws NumberFormatException for an empty or non-numeric amount, and
            // nothing in this method catches it. The last argument sets the payment intent to
            // sale.
            PayPalPayment cash = new PayPalPayment(new BigDecimal(payParams[1]), payParams[2], payParams[3], "sale");
            // The recharge order number is attached as the payment's custom field only when one
            // was supplied.
            if (!TextUtils.isEmpty(payParams[4])) {
                cash.custom(payParams[4]);
            }
            Intent intent = new Intent(activity,
                    com.paypal.android.sdk.payments.PaymentActivity.class);
            intent.putExtra("com.paypal.android.sdk.paypalConfiguration", payPalConfig);
            intent.putExtra("com.paypal.android.sdk.payment", cash);
            // onPayPalResult checks for request code 12306, so both places must change together.
            activity.startActivityForResult(intent, 12306);
        }
        // This returns true in both branches; a failed setup is reported through
        // activity.onFailure instead.
        return true;
    }

    public static void onPayPalResult(final PaymentActivity activity, int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored, so the host can forward every activity
        // result here.
        if (requestCode == 12306) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirmation = data
                        .getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
                if (confirmation != null) {
                    // The payment id comes from response.id in the confirmation's JSON. optString
                    // gives an empty string when id is absent.
                    final String paymentId = confirmation.toJSONObject().optJSONObject("response")
                            .optString("id");
                    PaypalOrderInfo orderInfo = new PaypalOrderInfo(
                            payParams[4], paymentId);
                    // The order is first handed to the local queue created by initBsApi, and then
                    // checked against the server.
                    bsApi.verifyOrder(orderInfo);
                    // payParams[4] is read when the result arrives, so it must still hold the
                    // order number of the payment just made.
                    DynamicLoader.activityHelper.checkPaypalOrder(payParams[4], paymentId, new TaskCallBackListener() {

                        @Override
                        public void onSuccess(Bundle extras) {
                            int result = extras.getInt("result");
                            // Result 2 reports success with the payment id. Results 1, 3 and 4
                            // become failures 6007, 6008 and 6009. Any other value calls nothing
                            // on the activity.
                            if (result == 2) {
                                activity.onSuccessWithThirdTradeNo(paymentId);
                            } else if (result == 1) {
                                activity.onFailureWithThirdTradeNo("paypal支付失败", 6007, paymentId);
                            } else if (result == 3) {
                                activity.onFailureWithThirdTradeNo("paypal支付失败", 6008, paymentId);
                            } else if (result == 4) {
                                activity.onFailureWithThirdTradeNo("paypal支付失败", 6009, paymentId);
                            }
                        }

                        @Override
                        public void onFailed(Bundle extras) {
                            // A missing e_code is reported as -1.
                            int code = extras.getInt("e_code", -1);
                            activity.onFailure("paypal支付失败", code);
                        }

                        @Override
                        public void onFinish() {
                            activity.dismissLoadingView();
                        }

                        @Override
                        public void onStart() {
                            // The loading view is shown when the check starts and dismissed in
                            // onFinish.
                            activity.showLoadingView();
                        }
                    });
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel result is reported as failure 6003 below Jelly Bean. From Jelly Bean
                // on, it is reported as a cancel with code 6002.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    activity.onFailure("paypal支付失败", 6003);
                } else {
                    activity.onFailure("paypal支付取消", 6002);
                }

            } else if (resultCode == 2) {
                // Result code 2 becomes failure 6004; any other result code produces no callback.
                activity.onFailure("paypal支付失败", 6004);
            }
        }
    }

    /**
     * Creates the order queue and calls flushAll on it at once. This must run before
     * onPayPalResult receives a successful payment.
     */
    public static void initBsApi(Context context) {
        bsApi = new PaypalOrderQueue(context);
        bsApi.flushAll();
    }
}
