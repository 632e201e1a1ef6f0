/*
 * Runs one in-app purchase for a calling process. It reads the order from the launch extras and
 * checks that the cached full or tourist user matches the order's uid. It then asks the server to
 * create a pay order and loads the returned cashier page in a WebView. The page picks a channel by
 * navigating to special quickpay_ URLs, which shouldOverrideUrlLoading turns into Alipay SDK
 * calls, WeChat app or H5 payments, a PayPal hand-off or the quickpay_heepay page. Each outcome
 * writes a JSON-like result string into ActivityLauncher.pidResults under the caller's pid, logs
 * the order through CollectApi and calls closeActivity, which wakes whatever waits on that pid's
 * lock. WeChat outcomes arrive by the wei_pay broadcast or by polling the server on resume, with a
 * small retry budget.
 */
package com.obratix.android.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.lib.Result;
import com.alipay.sdk.app.PayTask;
import com.obratix.android.ObraTix;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.CollectApi;
import com.obratix.android.helper.ActivityLauncher;
import com.obratix.android.helper.PayRequest;
import com.obratix.android.helper.PaymentHelper;
import com.obratix.android.model.LoginInfo;
import com.obratix.android.model.PayOrderInfo;
import com.obratix.android.model.SdkConfig;
import com.obratix.android.model.TouristCache;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UserCache;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.ErrorMessages;
import com.obratix.android.DynamicLoader;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.ResourceIds;
import com.obratix.android.utils.DialogUtils;
import com.obratix.android.utils.ToastUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpException;
import org.json.JSONObject;

/**
 * 支付页面
 */
public class PaymentActivity extends Activity {
    public static final int RQF_PAY   = 1;
    public static final int RQF_LOGIN = 2;
    public static final int RQF_CODE  = 128;

    private WebView            webView;
    private LinearLayout       loadingLayout;
    private LinearLayout       webContainer;
    private LinearLayout       errorLayout;
    private Button             retryButton;
    private TextView           titleView;
    private ImageButton        closeButton;
    private Context            context;
    private Bundle             intentExtras;
    private ProgressDialog     progressDialog;
    /**
     * Pid of the launching process, read from the CallingPid extra. It is the key for both
     * ActivityLauncher.pidResults and ActivityLauncher.pidLocks, so every result written here, and
     * the wake-up in closeActivity, goes to that caller.
     */
    private int                callingPid;
    /**
     * Set by closeActivity just before the WebView is destroyed. loadPayUrl and the result-URL
     * branch check it, so a request that finishes late does not load a page into the destroyed
     * view.
     */
    private boolean            closing       = false;

    private PayRequest         payRequest;
    private String             pendingData        = "";
    private String             outTradeNo;
    private String             money              = "0";
    private String             username           = "";
    private String             role               = "";
    private String             gameMoney          = "0";
    /**
     * Server trade number. It stays null until loadPayUrl stores the second element of the order
     * result, so results and logs written before that carry no server number.
     */
    private String             bsTradeNo;
    private String             itemName           = "";
    private CollectApi orderReporter;
    /**
     * True from onReceivedError until the network dialog's retry button is pressed. While it is
     * set, onLoadResource does not swap the error layout back to the WebView.
     */
    private boolean            loadError          = false;
    private ReceiveBroadCast   receiver           = new ReceiveBroadCast();
    private String             orderSign;

    private IWXAPI             wxApi;
    /**
     * wechatReturned is set when the page hands off to the WeChat app SDK, and
     * wechatResultReceived is set when the wei_pay broadcast arrives. onRestart reloads the page
     * only when the first is set and the second is not. Both are cleared at the start of every
     * intercepted navigation.
     */
    private boolean            wechatReturned     = false;
    private boolean            wechatResultReceived = false;
    /**
     * wechatH5Pending marks the quickpay_heepay mode and wechatH5Flag the quickpay_wechath5 mode.
     * Each mode allows one weixin: launch, recorded in weixinLaunched or weixinLaunchedH5, and
     * either launch flag makes onResume poll the server. While either mode flag is set, back press
     * asks to quit instead of walking page history.
     */
    private boolean            wechatH5Pending    = false;
    private boolean            wechatH5Flag       = false;
    private boolean            weixinLaunched     = false;
    private boolean            weixinLaunchedH5   = false;
    private String             notifyUrl;
    /**
     * Server trade number from the order result; queryWeChatPayResult sends it with userId to ask
     * for the payment status.
     */
    private String             payTradeNo;
    private String             userId;
    /**
     * LoginInfo used only as a holder for the four quickpay_heepay parameters, so they can be
     * checked for presence.
     */
    private LoginInfo          heepayParams;
    /**
     * Extra status queries allowed after a 7002 (not paid) or 7004 (query error) answer. Starting
     * at 2, the third such answer in a row becomes final.
     */
    private int                remainingRetries   = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.LayoutRes.obratixActivityPayment);

        context = this;
        // The extras must be present. They carry the SDK configuration, the caller's pid and the
        // parcelled PayRequest under the key request.
        intentExtras = getIntent().getExtras();
        callingPid = Integer.valueOf(intentExtras.getInt("CallingPid"));

        try {
            // Copies the caller's configuration into static SdkConfig fields. Later steps read
            // them from there; for example, shouldOverrideUrlLoading compares SdkConfig.appId.
            SdkConfig.appId = intentExtras.getString("appId");
            SdkConfig.channel = intentExtras.getString("channel");
            SdkConfig.serverId = intentExtras.getString("serverId");
            SdkConfig.merchantId = intentExtras.getString("merchantId");
            SdkConfig.key = intentExtras.getString("key");
            SdkConfig.appKey = intentExtras.getString("appKey");

            // Clears any result left from an earlier payment by the same pid, so the caller cannot
            // read a stale value.
            ActivityLauncher.pidResults.remove(Integer.valueOf(callingPid));

            payRequest = intentExtras.getParcelable("request");

            outTradeNo = payRequest.out_trade_no;

            String serverId = intentExtras.getString("serverId");
            String merchantId = intentExtras.getString("merchantId");
            String appId = intentExtras.getString("appId");
            String uid = String.valueOf(payRequest.uid);
            String version = payRequest.version;
            String channel = intentExtras.getString("channel");
            String deviceId = SdkConfig.deviceId;
            String clientPkgName = SdkConfig.packageName;

            // Amount and game currency are kept as strings because every result and log call
            // passes them that way.
            money = String.valueOf(payRequest.money);

            if (pendingData == null) {
                pendingData = "";
            }

            username = payRequest.username;
            role = payRequest.role;
            gameMoney = String.valueOf(payRequest.game_money);
            itemName = payRequest.item_name;
            orderSign = payRequest.order_sign;
            notifyUrl = payRequest.notify_url;

            // Reporter that every result method uses to log the outcome together with the order's
            // money, user, role, item and trade numbers.
            orderReporter = new CollectApi(context,
                                                                        serverId,
                                                                        merchantId,
                                                                        appId,
                                                                        uid,
                                                                        clientPkgName,
                                                                        version,
                                                                        channel,
                                                                        deviceId);

        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }

        // Repeated outside the try, so the stale result is also cleared when setup threw before
        // the first removal.
        ActivityLauncher.pidResults.remove(Integer.valueOf(callingPid));

        webView = (WebView) findViewById(ResourceIds.IdRes.obratixWebView);
        closeButton = (ImageButton) findViewById(ResourceIds.IdRes.obratixTitleClose);
        closeButton.setVisibility(View.VISIBLE);

        // The close button never finishes the activity directly. It goes through the quit dialog,
        // whose confirm button reports a 6001 cancel.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showQuitConfirmDialog();
            }

        });

        titleView = (TextView) findViewById(ResourceIds.IdRes.obratixTitleContent);
        titleView.setText("充值");

        loadingLayout = (LinearLayout) findViewById(ResourceIds.IdRes.obratixLayoutLoading);

        webContainer = (LinearLayout) findViewById(ResourceIds.IdRes.obratixLayoutWeb);

        errorLayout = (LinearLayout) findViewById(ResourceIds.IdRes.obratixErrorLinearLayout);

        retryButton = (Button) findViewById(ResourceIds.IdRes.obratixIdErrorRetry);

        // Retry hides the error layout and reloads the current page. loadError is left as it is
        // here, unlike the retry button of the network-error dialog.
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                webView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);

                errorLayout.setVisibility(View.GONE);
                webView.reload();
            }

        });

        // Shows page alert and confirm calls as native dialogs that cannot be cancelled, so the
        // JsResult is settled only by a button. Returning true tells the WebView that the call was
        // handled here.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                if ((context != null) && (!((PaymentActivity) context).isFinishing())) {
                    AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle("温馨提示").setMessage(message).setPositiveButton("确定",
                                                                                                                                                  new DialogInterface.OnClickListener() {
                                                                                                                                                      public void onClick(DialogInterface dialog, int which) {
                                                                                                                                                          result.confirm();
                                                                                                                                                      }

                                                                                                                                                  });

                    b.setCancelable(false);
                    b.create();
                    b.show();
                }
                return true;
            }

            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                if ((context != null) && (!((PaymentActivity) context).isFinishing())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle("温馨提示");
                    builder.setMessage(message);

                    builder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }

                    });

                    builder.setNeutralButton(17039360, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }

                    });

                    builder.setCancelable(false);
                    builder.create();
                    builder.show();
                }
                return true;
            }

        });

        // Listens for the wei_pay broadcast that carries the WeChat SDK result code. It is
        // unregistered in onDestroy.
        receiver = new ReceiveBroadCast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("wei_pay");
        registerReceiver(receiver, intentFilter);

        weixinLaunched = false;
        weixinLaunchedH5 = false;

        // Finds the uid of the cached session, reading the tourist cache when a tourist login is
        // active. It stays empty when no cached user has a nonzero uid, and in that case the check
        // below is skipped.
        String currentUid = "";

        if (DynamicLoader.utils.checkIsTouristLogined(context)) {
            TouristCache tc = new TouristCache(context);
            TouristUserParceable tu = tc.getTouristUser();
            if ((tu != null) && (tu.uid != 0L)) {
                currentUid = String.valueOf(tu.uid);
            }
        } else {
            UserCache uc = new UserCache(context);
            UserParcelable u = uc.getUser();
            if ((u != null) && (u.uid != 0L)) {
                currentUid = String.valueOf(u.uid);
            }
        }
        
        // An order for a user other than the cached one is refused. For example, cached uid 100
        // with order uid 200 logs the alternate pay event and ends with error 7005, which
        // onFailure passes to the caller as 7005 instead of 1000.
        if ((!TextUtils.isEmpty(currentUid)) && (!TextUtils.equals(currentUid, String.valueOf(payRequest.uid)))) {
            ToastUtils.showShort(this, "下单失败，请清理游戏缓存再重试");
            orderReporter.logPayAlt(1,
                                                      money,
                                                      username,
                                                      role,
                                                      gameMoney,
                                                      bsTradeNo,
                                                      outTradeNo,
                                                      itemName,
                                                      7005,
                                                      String.valueOf(payRequest.uid));

            onFailure(ErrorMessages.getErrorMessage(7005), 7005);
        } else {
        	// Only a matching or unknown user reaches the login check and order creation.
        	checkLoginThenPay();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs when returning from the WeChat app after a weixin: launch. The mode flags are
        // cleared so back press walks history again, and the server is asked for the status. The
        // launch flags stay set until the next intercepted navigation, so each later resume polls
        // again.
        if ((weixinLaunched) || (weixinLaunchedH5)) {
            wechatH5Pending = false;
            wechatH5Flag = false;

            DialogUtils.showProgressDialog(context, null, "数据发送中，请稍候...", true, false);
            queryWeChatPayResult();
        }
    }

    private void queryWeChatPayResult() {
        // Starts from the order's uid and replaces it with the cached session's uid when one
        // exists, because the status query is keyed by user together with payTradeNo.
        userId = String.valueOf(payRequest.uid);

        if (DynamicLoader.utils.checkIsTouristLogined(context)) {
            TouristCache tc = new TouristCache(context);
            TouristUserParceable tu = tc.getTouristUser();
            if ((tu != null) && (tu.uid != 0L)) {
                userId = String.valueOf(tu.uid);
            }
        } else {
            UserCache uc = new UserCache(context);
            UserParcelable u = uc.getUser();
            if ((u != null) && (u.uid != 0L)) {
                userId = String.valueOf(u.uid);
            }
        }

        new AsyncTask() {
            protected String queryPayResult(String...params)
            {
                // Values returned to handleQueryResult: 0 means not paid, 1 paid, 2 failed, -1 a
                // network or JSON error, and null any other API error.
                String result = "0";
                try {
                    try {
                        result = DynamicLoader.authApi.queryPayStatus(PaymentActivity.this, userId, payTradeNo);
                    } catch ( IOException| HttpException e) {
                        result = "-1";
                        LogUtils.printExceptionStackTrace(e);
                    }
                } catch (ObraTixExceptionCode error) {

                    // Only a JSON parse error counts as the retryable -1. Other API errors return
                    // null, which maps to the final 7001 failure.
                    if (error.mCode == ObraTixExceptionCode.E_JSON_PARES_ERROR) {
                        result = "-1";
                        LogUtils.printExceptionStackTrace(error);
                    } else {
                        return null;
                    }
                }

                return result;
            }

            protected void handleQueryResult(String result)
            {
                DialogUtils.dismissProgressDialog();

                // Mapping: null or 2 end with 7001, and 1 succeeds. 0 gives 7002 and -1 gives
                // 7004, and onWeiPayFailure may retry both of these. Any other value is ignored
                // after the dialog is dismissed.
                if (result == null) {
                    onWeiPayFailure("微信支付失败", 7001);
                } else if (TextUtils.equals("0", result)) {
                    onWeiPayFailure("微信未支付", 7002);
                } else if (TextUtils.equals("1", result)) {
                    onWeiPaySuccess();
                } else if (TextUtils.equals("2", result)) {
                    onWeiPayFailure("微信支付失败", 7001);
                } else if (TextUtils.equals("-1", result)) {
                    onWeiPayFailure(ErrorMessages.getErrorMessage(7004), 7004);
                }
            }

            protected void onPostExecute(Object result)
            {
                handleQueryResult((String)result);
            }

            // Runs the query off the main thread. The argument array is the empty one passed to
            // execute and is not read.
            protected Object doInBackground(Object[] args)
            {
                return queryPayResult((String[])args);
            }

        }.execute(new String[0]);
    }

    /**
     * Gate before any order is created. With neither a full nor a tourist login, it shows a notice
     * that cannot be cancelled, and its button stores error 3002 and closes. Otherwise the WebView
     * is configured before submitPayOrder, so the clients and the script bridge are in place when
     * the pay URL loads.
     */
    private void checkLoginThenPay() {
        if ((!DynamicLoader.utils.checkIsLogined(context)) && (!DynamicLoader.utils.checkIsTouristLogined(context))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(ResourceIds.DrawableRes.obratixIconInfo);
            builder.setTitle("提示");
            builder.setMessage("充值前请先登录");
            builder.setCancelable(false);
            builder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The result is stored before closeActivity wakes the caller, the same order
                    // every result path keeps.
                    ActivityLauncher.pidResults.put(Integer.valueOf(callingPid), "{result:-1,error_code:3002,error_msg:" + ErrorMessages.getErrorMessage(3002) + "}");
                    PaymentActivity.this.closeActivity();
                }
            });

            builder.show();
        } else {
            setupWebView();
            submitPayOrder();
        }
    }

    @Override
    public void onBackPressed() {
        // In the quickpay_heepay or WeChat H5 modes, back press always asks to quit. Otherwise it
        // goes back through WebView history first and asks only when no history is left.
        if ((!wechatH5Pending) && (!wechatH5Flag)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                showQuitConfirmDialog();
            }
        } else {
            showQuitConfirmDialog();
        }
    }

    private void submitPayOrder() {
        // Creates the order on the server off the main thread, then loads the returned cashier URL
        // on the main thread. API errors are turned into results on the main thread through
        // messageHandler.post.
        new AsyncTask() {
            // touristLogin records which session type placed the order, so the error runnables can
            // log it. errorCode and errorMessage keep the last API error on the task.
            boolean touristLogin;
            String errorMessage;
            int errorCode;

            {
                errorMessage = "";
                errorCode = 0;
            }

            protected String[] submitOrder(String[] params) {
                Object info = null;
                try {
                    boolean loggedIn = DynamicLoader.utils.checkIsLogined(context);
                    touristLogin = DynamicLoader.utils.checkIsTouristLogined(context);

                    // A full login takes precedence over a tourist login. The order is sent with
                    // that session's access token, the order's uid, the cached uid and all order
                    // fields, including the sign and notify URL.
                    if (loggedIn){
                        String uid = String.valueOf(payRequest.uid);
                        UserCache uc = new UserCache(context);
                        UserParcelable u = uc.getUser();
                        if ((u != null) && (u.uid != 0L)){
                            uid = String.valueOf(u.uid);
                        }
                        info = DynamicLoader.authApi.createPayOrder(PaymentActivity.this, u.access_token, 
                                                               String.valueOf(payRequest.uid), uid, username, role, outTradeNo, money, 
                                                               gameMoney, itemName, payRequest.item_desc, payRequest.extension_info, notifyUrl, orderSign);
                    } else if (touristLogin){
                        String touristId = String.valueOf(payRequest.uid);
                        TouristCache tc = new TouristCache(context);
                        TouristUserParceable tu = tc.getTouristUser();
                        if ((tu != null) && (tu.uid != 0L)){
                            touristId = String.valueOf(tu.uid);
                        }
                        info = DynamicLoader.authApi.createPayOrder(PaymentActivity.this, tu.access_token,
                                                                String.valueOf(payRequest.uid), touristId, username, role, outTradeNo, money,
                                                                gameMoney, itemName, payRequest.item_desc, payRequest.extension_info, notifyUrl, orderSign);
                    } else {
                        // With no session at all, null makes loadPayUrl only dismiss the progress
                        // dialog.
                        return null;
                    }
                } catch (final ObraTixExceptionCode error) {
                    // The local copy is what the toast shows. The field copies are kept on the
                    // task.
                    int errorCode = error.mCode;

                    LogUtils.printExceptionStackTrace(error);

                    this.errorCode = error.mCode;
                    this.errorMessage = "{result:-1,error_code:" + error.mCode + ",error_msg:" + error.getMessage() + "}";

                    // When tourist recharge is closed, the flow is handed to the tourist pay
                    // screen with the same extras. This activity then finishes without writing a
                    // result.
                    if (errorCode == ObraTixExceptionCode.E_TOURIST_RECHARGE_CLOSED) {
                        messageHandler.post(new Runnable() {
                            public void run() {
                                if (!touristLogin) {
                                    CollectApi helper = new CollectApi(context);
                                    helper.logCheck("1", "1", "0", "doPaySubmit", "resTourist");
                                }
                                PaymentHelper.startTouristPay(PaymentActivity.this, intentExtras);
                                finish();
                            }
                        });

                        return null;
                    }
                    messageHandler.post(new Runnable() {
                        public void run() {
                            String message;
                            if (touristLogin) {
                                CollectApi reporter = new CollectApi(context);
                                reporter.logCheck("1", "0", "1", "doPaySubmit", "resTourist");
                            }

                            // Only an invalid order signature passes the server's own message to
                            // the caller, quoted. Every other error is reported as the generic
                            // 2001.
                            if (error.mCode == ObraTixExceptionCode.E_ORDER_SIGN_INVALID) {
                                message = "{result:-1,error_code:" + error.mCode + ",error_msg:" + JSONObject.quote(error.getErrorMessage()) + "}";
                            } else {
                                message = "{result:-1,error_code:2001,error_msg:" + ErrorMessages.getErrorMessage(2001) + "}";
                            }

                            ActivityLauncher.pidResults.put(Integer.valueOf(callingPid), message);
                            closeActivity();
                            
                            ToastUtils.showShort(context, "下单失败" + errorCode);
                        }
                    });
                }
                // On success, the API returns the order array described in loadPayUrl. After an
                // error, info is still null, so null is returned.
                return (String[])info;
            }

            protected void loadPayUrl(String[] result) {
                // Expects at least three elements: the pay URL, the server trade number (stored as
                // both payTradeNo and bsTradeNo), and the WeChat app id, which also goes into
                // SdkConfig.
                if ((result != null) && (result.length >= 3)) {
                    String payUrl = result[0];
                    payTradeNo = result[1];
                    String bsTradeNo = result[1];
                    SdkConfig.wechatAppId = result[2];
                    boolean isSupportWechat = false;
                    // WeChat is probed only when the server supplied an app id. isWeChatAvailable
                    // also keeps the created wxApi, which startWeChatPay then reuses.
                    if (!TextUtils.isEmpty(SdkConfig.wechatAppId)) {
                        isSupportWechat = isWeChatAvailable();
                    }
                    // Example: pay URL P, SDK version V, no WeChat and a logged-in token T give
                    // P&supportSdk=alipay&version=V&isSupportWechat=false&accessKey=T. Parameters
                    // are appended with &, so P must already carry a query string.
                    payUrl = payUrl + "&supportSdk=alipay";
                    payUrl = payUrl + "&version=" + ObraTix.getInstance().sdkVersion();
                    payUrl = payUrl + "&isSupportWechat=" + isSupportWechat;

                    boolean isLogin = DynamicLoader.utils.checkIsLogined(context);
                    boolean touristLogin = DynamicLoader.utils.checkIsTouristLogined(context);

                    UserCache uc = new UserCache(context);
                    UserParcelable u = uc.getUser();

                    TouristCache tc = new TouristCache(context);
                    TouristUserParceable tu = tc.getTouristUser();
                    if (isLogin) {
                        payUrl = payUrl + "&accessKey=" + u.access_token;
                    } else if (touristLogin) {
                        payUrl = payUrl + "&accessKey=" + tu.access_token;
                    }
                    PaymentActivity.this.bsTradeNo = bsTradeNo;
                    // The page is skipped when the activity started closing while the order
                    // request was running.
                    if (!closing){
                        webView.loadUrl(payUrl);
                    }
                }else {
                    // Without a usable order array, the only step is dismissing the progress
                    // dialog, if one exists.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }

            protected void onPostExecute(Object result)
            {
                loadPayUrl((String[])result);
            }

            protected Object doInBackground(Object[] args)
            {
                return submitOrder((String[])args);
            }

        }.execute(new String[]{""});
    }

    private boolean isWeChatAvailable() {
        // True only if the WeChat app is installed and its API level is at least the SDK's payment
        // level. Registering the app id here also sets wxApi for startWeChatPay.
        wxApi = WXAPIFactory.createWXAPI(this, SdkConfig.wechatAppId);

        wxApi.registerApp(SdkConfig.wechatAppId);

        return (wxApi.isWXAppInstalled()) && ((wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT));
    }

    @TargetApi(19)
    @SuppressLint("JavascriptInterface") private void setupWebView()
    {
        configureWebSettings();

        // Bridge exposed to page scripts under the name android. startPaySdk acts only on the
        // alipay way, passing its third argument to onAlipay as the order string; other ways are
        // ignored.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface public void startPaySdk(String payWay,
                                                                        String merchantOrderId,
                                                                        String charsetAndSign)
            {
            	if (payWay.equals("alipay"))
                    PaymentActivity.this.onAlipay(charsetAndSign);
            }

        }, "android");

        webView.setWebViewClient(new WebViewClient() {
            // First URL that shouldOverrideUrlLoading sees for the two special app ids. Navigating
            // to it again is treated as a back press.
            public String firstLoadUrl = null;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The loading view covers the page from the start of each load until it finishes.
                loadingLayout.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                loadingLayout.setVisibility(View.GONE);
            }

            // A load error swaps the WebView for the error layout and shows a dialog that cannot
            // be cancelled. Its retry button reloads and clears loadError. Its close button, or a
            // cancel, reports failure 1000 with a network message.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webView.setVisibility(View.GONE);

                errorLayout.setVisibility(View.VISIBLE);

                loadError = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(SdkConfig.useBiliLogo ? 
                										ResourceIds.DrawableRes.biliSmallLogo :
                										ResourceIds.DrawableRes.sharejoyLogo);

                builder.setTitle(ResourceIds.StringRes.alipayConfirmTitle);
                builder.setMessage(ResourceIds.StringRes.obratixNetworkError);

                builder.setPositiveButton(ResourceIds.StringRes.alipayRedo,
                                                                      new DialogInterface.OnClickListener() {
                                                                          public void onClick(DialogInterface dialog, int which) {
                                                                              dialog.dismiss();
                                                                              webView.reload();
                                                                              loadError = false;
                                                                          }

                                                                      });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        PaymentActivity.this.onFailure("网络较差用户关闭", 1000);
                    }

                });
                builder.setNegativeButton(ResourceIds.StringRes.obratixClosetitle,
                                                                      new DialogInterface.OnClickListener() {
                                                                          public void onClick(DialogInterface dialog, int which) {
                                                                              dialog.dismiss();
                                                                              PaymentActivity.this.onFailure("网络较差用户关闭", 1000);
                                                                          }

                                                                      });

                builder.setCancelable(false);

                builder.create().show();
            }

            // Besides showing the WebView again after a load without errors, this catches result
            // pages requested as sub-resources. A path containing success or failure ends the
            // payment, as in shouldOverrideUrlLoading.
            @Override
            public void onLoadResource(WebView view, String url){
                if (!loadError) {
                    webView.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                }

                if (url.startsWith("http://bilipaymentresult")) {
                    Uri resultUri = Uri.parse(url);
                    if (resultUri.getPath().contains("success")) {
                        PaymentActivity.this.onSuccess();
                    }
                    if (resultUri.getPath().contains("failure")) {
                        PaymentActivity.this.onFailure(resultUri.getQueryParameter("error_msg"), 1000);
                    }
                } else {
                    super.onLoadResource(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each navigation resets the WeChat return markers, so onRestart reloads only when
                // the WeChat SDK hand-off was the latest navigation and no broadcast came.
                PaymentActivity.this.wechatReturned = false;
                PaymentActivity.this.wechatResultReceived = false;
                // Only for the two configured app ids, returning to the first loaded URL is
                // intercepted as a back press.
                if ((SdkConfig.appId.equalsIgnoreCase(SdkConfig.appIdOne)) || (SdkConfig.appId.equalsIgnoreCase(SdkConfig.appIdTwo))) {
                    if (firstLoadUrl == null) {
                        firstLoadUrl = url;
                    } else if (firstLoadUrl.equalsIgnoreCase(url)) {
                        onBackPressed();
                        return true;
                    }
                }

                webView.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);

                boolean result = true;

                String[] params = null;

                // Result URLs end the payment: a success path calls onSuccess, and a failure path
                // passes the error_msg query parameter with code 1000. Any other path is loaded
                // normally unless the activity is closing.
                if (url.startsWith("http://bilipaymentresult")) {
                    PaymentActivity.this.wechatH5Pending = false;
                    PaymentActivity.this.weixinLaunched = false;
                    PaymentActivity.this.wechatH5Flag = false;
                    PaymentActivity.this.weixinLaunchedH5 = false;
                    Uri resultUri = Uri.parse(url);
                    if (resultUri.getPath().contains("success")) {
                        result = PaymentActivity.this.onSuccess();
                    } else if (resultUri.getPath().contains("failure")) {
                        result = PaymentActivity.this.onFailure(resultUri.getQueryParameter("error_msg"), 1000);
                    } else {
                        if (!closing) {
                            view.loadUrl(url);
                        }

                        result = true;
                    }
                } else if (url.startsWith("http://quickpay_wechat/")) {
                    PaymentActivity.this.wechatH5Pending = false;
                    PaymentActivity.this.weixinLaunched = false;
                    PaymentActivity.this.wechatH5Flag = false;
                    PaymentActivity.this.weixinLaunchedH5 = false;
                    PaymentActivity.this.wechatReturned = true;
                    // The marker is stripped and the rest is split on & into key=value pairs for
                    // the WeChat app SDK request.
                    url = url.replace("http://quickpay_wechat/", "");
                    params = url.split("&");

                    if (params.length == 0) {
                        onFailure("微信支付失败", 1001);
                        return true;
                    }

                    PayOrderInfo payInfo = new PayOrderInfo();

                    // Each pair is matched by substring, and its value is the pair with the key
                    // and every = removed; for example, prepayid=abc becomes abc. Values go into
                    // PayOrderInfo through setters named for other fields: appid via setOrderId,
                    // noncestr via setCurrency, partnerid via setProductName, prepayid via
                    // setAmount, sign via setExtraData and timestamp via setNotifyUrl.
                    // startWeChatPay reads them back the same way.
                    for (String param : params) {
                        if (param.contains("appid")) {
                            param = param.replace("appid", "").replace("=", "");
                            payInfo.setOrderId(param);
                        } else if (param.contains("noncestr")) {
                            param = param.replace("noncestr", "").replace("=", "");
                            payInfo.setCurrency(param);
                        } else if (param.contains("partnerid")) {
                            param = param.replace("partnerid", "").replace("=", "");
                            payInfo.setProductName(param);
                        } else if (param.contains("prepayid")) {
                            param = param.replace("prepayid", "").replace("=", "");
                            payInfo.setAmount(param);
                        } else if (param.contains("sign")) {
                            param = param.replace("sign", "").replace("=", "");
                            payInfo.setExtraData(param);
                        } else if (param.contains("timestamp")) {
                            param = param.replace("timestamp", "").replace("=", "");
                            payInfo.setNotifyUrl(param);
                        }
                    }

                    // The SDK request is sent only when every checked field is non-empty.
                    // Otherwise failure 1001 ends the payment.
                    if ((!TextUtils.isEmpty(payInfo.getOrderId())) &&
                            (!TextUtils.isEmpty(payInfo.getSign())) &&
                            (!TextUtils.isEmpty(payInfo.getCurrency())) &&
                            (!TextUtils.isEmpty(payInfo.getProductName())) &&
                            (!TextUtils.isEmpty(payInfo.getNotifyUrl())) &&
                            (!TextUtils.isEmpty(payInfo.getAmount())) &&
                            (!TextUtils.isEmpty(payInfo.getExtraData()))) {
                        result = PaymentActivity.this.startWeChatPay(payInfo);
                    } else {
                        onFailure("微信支付失败", 1001);

                        result = true;
                    }
                } else if (url.startsWith("http://quickpay_paypal/")) {
                    PaymentActivity.this.wechatH5Pending = false;
                    PaymentActivity.this.weixinLaunched = false;
                    PaymentActivity.this.wechatH5Flag = false;
                    PaymentActivity.this.weixinLaunchedH5 = false;

                    url = url.replace("http://quickpay_paypal/", "");

                    params = url.split("&");

                    if (params.length == 0) {
                        onFailure("paypal支付失败", 6006);
                        return true;
                    }

                    // The pairs go to PaymentHelper unparsed. Results of the activities it starts
                    // come back through onActivityResult to PaymentHelper.onPayPalResult.
                    result = PaymentActivity.this.startPaypalPay(params);
                } else if (url.startsWith("http://quickpay_alipay/?")) {
                    PaymentActivity.this.wechatH5Pending = false;
                    PaymentActivity.this.weixinLaunched = false;
                    PaymentActivity.this.wechatH5Flag = false;
                    PaymentActivity.this.weixinLaunchedH5 = false;
                    url = url.replace("http://quickpay_alipay/?", "");

                    // On API levels above 18, a trailing slash is removed before Base64 decoding.
                    // The decoded text is the order string passed to the Alipay SDK.
                    if (Build.VERSION.SDK_INT > 18) {
                        int length = url.length();

                        if (length == url.lastIndexOf('/') + 1) {
                            url = url.substring(0, length - 1);
                        }
                    }

                    byte[] decoded = Base64.decode(url, Base64.DEFAULT);
                    url = new String(decoded);
                    // An empty decoded order fails with 1001 without calling the SDK.
                    if ((url == null) || ("".equals(url))) {
                        PaymentActivity.this.onFailure("支付宝交易失败", 1001);
                    } else {
                        result = PaymentActivity.this.onAlipay(url);
                    }
                } else if (url.startsWith("http://quickpay_heepay/")) {
                    // quickpay_heepay mode: wechatH5Pending stays set, so the page's later weixin:
                    // link is launched once and onResume then polls the server.
                    PaymentActivity.this.wechatH5Pending = true;
                    PaymentActivity.this.weixinLaunched = false;
                    PaymentActivity.this.wechatH5Flag = false;
                    PaymentActivity.this.weixinLaunchedH5 = false;

                    url = url.replace("http://quickpay_heepay/", "");

                    params = url.split("&");

                    if (params.length == 0) {
                        onFailure("微信支付失败", 7001);
                        return true;
                    }

                    heepayParams = new LoginInfo();

                    // Same substring parsing as the WeChat branch: version, agent_id,
                    // agent_bill_id and agent_bill_time go into the token, refresh token, user id
                    // and nickname slots. They are only checked for presence; the original query
                    // text, not the parsed values, is appended to the payment page address.
                    for (String param : params) {
                        if (param.contains("version")) {
                            param = param.replace("version", "").replace("=", "");
                            heepayParams.setToken(param);
                        } else if (param.contains("agent_id")) {
                            param = param.replace("agent_id", "").replace("=", "");
                            heepayParams.setRefreshToken(param);
                        } else if (param.contains("agent_bill_id")) {
                            param = param.replace("agent_bill_id", "").replace("=", "");
                            heepayParams.setUserId(param);
                        } else if (param.contains("agent_bill_time")) {
                            param = param.replace("agent_bill_time", "").replace("=", "");
                            heepayParams.setNickname(param);
                        }
                    }

                    if ((TextUtils.isEmpty(heepayParams.getToken())) || (TextUtils.isEmpty(heepayParams.getUserId())) || (TextUtils.isEmpty(heepayParams.getNickname())) || (TextUtils.isEmpty(heepayParams.getRefreshToken())))
                    {
                        onFailure("微信支付失败", 7001);
                        result = true;
                    } else {
                        String quickPayUrl = "https://pay.heepay.com/Payment/Index.aspx?";
                        quickPayUrl = quickPayUrl + url;

                        view.loadUrl(quickPayUrl);

                        result = true;
                    }
                } else if ((url.startsWith("http://quickpay_wechath5/")) || (url.startsWith("http://quickpay_wechatH5/"))) {
                    // WeChat H5 mode. The marker is accepted with either letter case, and
                    // wechatH5Flag allows one weixin: launch.
                    PaymentActivity.this.wechatH5Pending = false;
                    PaymentActivity.this.weixinLaunched = false;
                    PaymentActivity.this.wechatH5Flag = true;
                    PaymentActivity.this.weixinLaunchedH5 = false;

                    String mwebUrl;

                    if (url.startsWith("http://quickpay_wechatH5/")) {
                        mwebUrl = url.replace("http://quickpay_wechatH5/", "");
                    } else {
                        mwebUrl = url.replace("http://quickpay_wechath5/", "");
                    }

                    if (!mwebUrl.contains("mweb_url")) {
                        onFailure("微信支付失败", 7001);
                        result = true;
                    } else {
                        try {
                            // The regex removes the appid, device_info and mch_id pairs, each with
                            // its trailing &, then the mweb_url= key; the rest is URL-decoded. For
                            // example, appid=A&mch_id=M&mweb_url=p%3Fq%3D1 becomes p?q=1.
                            String regEx = "appid=(.*?)&|device_info=(.*?)&|mch_id=(.*?)&";
                            Pattern p = Pattern.compile(regEx);
                            Matcher m = p.matcher(mwebUrl);
                            mwebUrl = m.replaceAll("").replace("mweb_url=", "");
                            mwebUrl = URLDecoder.decode(mwebUrl, "UTF-8");
                            String ver = Build.VERSION.RELEASE;

                            // On releases other than 4.4, the page is loaded with an explicit
                            // Referer header. On 4.4, the same address is reached by a script
                            // redirect from a document whose base URL is that Referer value.
                            if ((ver == null) || (!ver.startsWith("4.4"))) {
                                Map extraHeaders = new HashMap();
                                extraHeaders.put("Referer", "http://wechat-h5.example");
                                view.loadUrl(mwebUrl, extraHeaders);
                            } else {
                                String data = "<script>window.location.href=\"" + mwebUrl + "\";</script>";
                                view.loadDataWithBaseURL("http://wechat-h5.example", data, "text/html", "utf-8", null);
                            }

                            result = true;
                        } catch (Exception e) {
                            LogUtils.printExceptionStackTrace(e);

                            onFailure("微信支付失败", 7001);
                            result = true;
                        }
                    }
                } else if (url.startsWith("weixin:")) {
                    // weixin: links open the WeChat app at most once per mode. A missing handler
                    // reports 7003, which is not retried. The link is consumed either way, so the
                    // WebView never loads it itself.
                    try {
                        if ((PaymentActivity.this.wechatH5Pending) && (!PaymentActivity.this.weixinLaunched)) {
                            PaymentActivity.this.weixinLaunched = true;
                            PaymentActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        } else if ((PaymentActivity.this.wechatH5Flag) && (!PaymentActivity.this.weixinLaunchedH5)) {
                            PaymentActivity.this.weixinLaunchedH5 = true;
                            PaymentActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        }
                    } catch (ActivityNotFoundException noFound) {
                        ToastUtils.showShort(PaymentActivity.this, "请检查是否安装新版客户端");
                        PaymentActivity.this.onWeiPayFailure("请检查是否安装新版客户端", 7003);
                    }

                    result = true;
                } else {
                    // Other URLs fall back to the default WebViewClient decision.
                    result = super.shouldOverrideUrlLoading(view, url);
                }

                return result;
            }
        });
    }

    /**
     * Hands the pairs to PaymentHelper. Its returned value becomes the result of
     * shouldOverrideUrlLoading.
     */
    private boolean startPaypalPay(String[] params) {
        return PaymentHelper.startPayPalPayment(params, this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Handles coming back from the WeChat app when no broadcast result arrived. The cashier
        // page is reloaded and the marker is cleared, so this happens once per hand-off.
        if ((wechatReturned) && (!wechatResultReceived)) {
            webView.reload();
            wechatReturned = false;
        }
    }

    public void onWeiPaySuccess() {
        // Writes the success result with both trade numbers quoted and logs code 9000 with the
        // order sign. Unlike onSuccess, it closes only after the delay in closeAfterDelay.
        ActivityLauncher.pidResults.put(Integer.valueOf(callingPid), "{result:1,out_trade_no:" + JSONObject.quote(outTradeNo) + ",bs_trade_no:" + JSONObject.quote(bsTradeNo) + "}");

        orderReporter.logPay(0,
                                                  money,
                                                  username,
                                                  role,
                                                  gameMoney,
                                                  bsTradeNo,
                                                  outTradeNo,
                                                  itemName,
                                                  9000,
                                                  orderSign);

        closeAfterDelay();
    }

    public void onWeiPayFailure(String msg, int errorCode) {
        // Retry rule: 7002 and 7004 query again while remainingRetries is positive. The final
        // result keeps 7004 as its own code. Every other code, including 7001, 7002 and 7003,
        // reaches the caller as 1000, while the log gets the real code.
        if (((errorCode == 7002) || (errorCode == 7004)) && (remainingRetries > 0)) {
            remainingRetries -= 1;
            queryWeChatPayResult();
        } else {
            String resultData;
            if (errorCode == 7004) {
                resultData = "{result:-1,error_code:7004,error_msg:" + JSONObject.quote(msg) + "}";
            } else {
                resultData = "{result:-1,error_code:1000,error_msg:" + JSONObject.quote(msg) + "}";
            }
            ActivityLauncher.pidResults.put(Integer.valueOf(callingPid), resultData);

            orderReporter.logPay(1,
                                                      money,
                                                      username,
                                                      role,
                                                      gameMoney,
                                                      bsTradeNo,
                                                      outTradeNo,
                                                      itemName,
                                                      errorCode,
                                                      orderSign);

            closeAfterDelay();
        }
    }

    private void closeAfterDelay() {
        // Shows the sending dialog for 1.5 seconds on the main looper and then closes. The result
        // must already be in pidResults by then.
        DialogUtils.showProgressDialog(context, null, "数据发送中，请稍候...", true, false);

        new Handler(getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                DialogUtils.dismissProgressDialog();
                PaymentActivity.this.closeActivity();
            }
        }, 1500L);
    }

    /**
     * Used for success result URLs and a successful Alipay response, and closes at once. Returning
     * true lets shouldOverrideUrlLoading consume the URL.
     */
    public boolean onSuccess() {
        ActivityLauncher.pidResults.put(Integer.valueOf(callingPid), "{result:1,out_trade_no:" + JSONObject.quote(outTradeNo) + ",bs_trade_no:" + JSONObject.quote(bsTradeNo) + "}");

        orderReporter.logPay(0, money, username, role, gameMoney, bsTradeNo, outTradeNo, itemName, 9000, orderSign);

        closeActivity();
        return true;
    }

    /**
     * Only 7005 reaches the caller as itself. Any other code becomes 1000 in the result while the
     * log keeps the real code; for example, a user cancel is 6001 in the log and 1000 for the
     * caller.
     */
    public boolean onFailure(String message, int errorCode) {
        if (errorCode == 7005) {
            ActivityLauncher.pidResults.put(Integer.valueOf(callingPid), "{result:-1,error_code:7005,error_msg:" + JSONObject.quote(message) + "}");
        } else {
            ActivityLauncher.pidResults.put(Integer.valueOf(callingPid), "{result:-1,error_code:1000,error_msg:" + JSONObject.quote(message) + "}");
        }

        orderReporter.logPay(1, money, username, role, gameMoney, bsTradeNo, outTradeNo, itemName, errorCode, orderSign);

        closeActivity();
        return true;
    }

    /**
     * Variants for flows that have a third-party trade number. They log that number through
     * logPayThird in place of the order sign, and failures always reach the caller as 1000.
     */
    public boolean onSuccessWithThirdTradeNo(String thirdTradeNo) {
        ActivityLauncher.pidResults.put(Integer.valueOf(callingPid), "{result:1,out_trade_no:" + JSONObject.quote(outTradeNo) + ",bs_trade_no:" + JSONObject.quote(bsTradeNo) + "}");

        orderReporter.logPayThird(0, money, username, role, gameMoney, bsTradeNo, outTradeNo, itemName, 9000, thirdTradeNo);

        closeActivity();
        return true;
    }

    public boolean onFailureWithThirdTradeNo(String message, int errorCode, String thirdTradeNo) {
        ActivityLauncher.pidResults.put(Integer.valueOf(callingPid), "{result:-1,error_code:1000,error_msg:" + JSONObject.quote(message) + "}");

        orderReporter.logPayThird(1, money, username, role, gameMoney, bsTradeNo, outTradeNo, itemName, errorCode, thirdTradeNo);

        closeActivity();
        return true;
    }

    private boolean startWeChatPay(PayOrderInfo payInfo) {
        try {
            // The appid carried by setOrderId also becomes SdkConfig.wechatAppId. wxApi is created
            // here only when isWeChatAvailable has not already made one.
            SdkConfig.wechatAppId = payInfo.getOrderId();
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(this, payInfo.getOrderId());
                wxApi.registerApp(payInfo.getOrderId());
            }

            // A missing app or an old version only shows a toast: no result is written and the
            // page stays open. The method returns true on every path, so the URL is always
            // consumed.
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(this, "未安装微信无法进行微信支付", Toast.LENGTH_SHORT).show();
                return true;
            }
            if (!(wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT)) {
                Toast.makeText(this, "您的微信版本不支持微信支付", Toast.LENGTH_SHORT).show();
                return true;
            }
            PayReq req = new PayReq();

            req.appId = payInfo.getOrderId();
            req.partnerId = payInfo.getProductName();
            req.prepayId = payInfo.getAmount();
            req.nonceStr = payInfo.getCurrency();
            req.timeStamp = payInfo.getNotifyUrl();
            // Constant package value used for WeChat app payment requests. The outcome arrives
            // later as the wei_pay broadcast handled by ReceiveBroadCast.
            req.packageValue = "Sign=WXPay";
            req.sign = payInfo.getExtraData();

            wxApi.sendReq(req);

            return true;
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return true;
    }

    public boolean onAlipay(final String payInfo) {
        // PayTask.pay blocks, so it runs on a new thread. The raw result, or the text null when
        // the result is empty, is sent to messageHandler with what 1, so it is handled on the main
        // thread.
        new Thread() {
            public void run() {
                PayTask alipay = new PayTask((Activity) context);
                String result = alipay.pay(payInfo, true);

                if ((null == result) || ("".equals(result))) {
                    result = "null";
                }
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                messageHandler.sendMessage(msg);
            }
        }.start();

        return true;
    }

    @SuppressLint("SetJavaScriptEnabled") private void configureWebSettings(){
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);

        // Density picks the default zoom and font size. Medium gives MEDIUM and 20, high FAR and
        // 16, low CLOSE and 20, extra-high MEDIUM and 16, and any other density MEDIUM and 16.
        int density = getResources().getDisplayMetrics().densityDpi;
        WebSettings.ZoomDensity zoomDensity;

        switch (density) {
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            default:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        }

        webSettings.setDefaultZoom(zoomDensity);

        int fontSize;

        switch (density) {
            case DisplayMetrics.DENSITY_MEDIUM:
                fontSize = 20;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                fontSize = 16;
                break;
            case DisplayMetrics.DENSITY_LOW:
                fontSize = 20;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                fontSize = 16;
                break;
            default:
                fontSize = 16;
        }

        webSettings.setDefaultFontSize(fontSize);

        webSettings.setSupportMultipleWindows(false);
        webSettings.setLoadWithOverviewMode(true);
        // DOM and database storage are turned on, and the app cache is limited to 2 MB (1024 *
        // 1024 * 2 bytes) in the app-private cache directory.
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(1024 * 1024 * 2);

        String appCacheDir = context.getApplicationContext()
                                                 .getDir("cache", Context.MODE_PRIVATE)
                                                 .getPath();
        webSettings.setAppCachePath(appCacheDir);

        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setPluginState(WebSettings.PluginState.OFF);

        webSettings.setDefaultTextEncodingName("UTF-8");

        webView.setLongClickable(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setDrawingCacheEnabled(true);
        webView.requestFocus();
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Main-thread handler that both onAlipay and the order error runnables use. A message with
     * what 1 or 2 succeeds only when the parsed status is 9000 and the Result reports both a valid
     * sign and success; anything else fails with 1001.
     */
    @SuppressLint("HandlerLeak") private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message text is wrapped before the switch, so a message whose obj is not a
            // String fails here.
            Result PayResult = new Result((String)msg.obj);
            switch (msg.what) {
                case 1:
                case 2:
                    PayResult.parseResult();
                    if ((PayResult.resultStatus.equals("9000")) && (PayResult.isSignOk) &&
                             (PayResult.isSuccess)) {
                        PaymentActivity.this.onSuccess();
                    } else {
                        PaymentActivity.this.onFailure("支付宝交易失败", 1001);
                    }
            }
        }
    };

    /**
     * Confirming reports a user cancel, code 6001, through onFailure. The other button has no
     * listener and only dismisses the dialog.
     */
    public void showQuitConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(ResourceIds.DrawableRes.obratixIconInfo);
        builder.setTitle("提示");
        builder.setMessage("交易尚未完成，确定放弃？");
        builder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PaymentActivity.this.onFailure("用户取消交易", 6001);
            }

        });
        builder.setNegativeButton(17039360, null);
        builder.show();
    }

    public void showLoadingView() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    public void dismissLoadingView() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Wakes every thread waiting on the caller's pid lock, so the result must already be in
     * pidResults; a missing lock is only logged. The WebView is then detached and destroyed, and
     * closing is set so pending tasks skip loading into it.
     */
    protected void closeActivity() {
        Integer pidLock = ActivityLauncher.pidLocks.get(Integer.valueOf(callingPid));
        try {
            synchronized (pidLock) {
                pidLock.notifyAll();
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }

        webContainer.removeView(webView);
        webView.removeAllViews();
        closing = true;
        webView.destroy();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the results of activities started by the PayPal flow to PaymentHelper.
        super.onActivityResult(requestCode, resultCode, data);
        PaymentHelper.onPayPalResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Teardown: dismisses the progress dialog, detaches the chrome client, destroys the
        // WebView, unregisters the wei_pay receiver registered in onCreate and stops the PayPal
        // service.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (webView != null) {
            webView.setWebChromeClient(null);
            webView.destroy();
        }
        unregisterReceiver(receiver);
        PaymentHelper.stopPayPalService(this);
        super.onDestroy();
    }

    /**
     * Receives the WeChat SDK result code under the extra wei_pay_result, which must be an
     * Integer. Setting wechatResultReceived keeps onRestart from reloading. Codes -3, -2 and -1
     * end with 1001, which is never retried. 0 is confirmed with the server through
     * queryWeChatPayResult, and any other code is ignored.
     */
    public class ReceiveBroadCast extends BroadcastReceiver {
        public ReceiveBroadCast() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                wechatResultReceived = true;

                int errCode = ((Integer) bundle.get("wei_pay_result")).intValue();
                switch (errCode) {
                    case -3:
                        onWeiPayFailure("微信支付出现未知错误", 1001);
                        break;
                    case -2:
                        onWeiPayFailure("微信取消支付", 1001);
                        break;
                    case -1:
                        onWeiPayFailure("微信支付失败", 1001);
                        break;
                    case 0:
                        DialogUtils.showProgressDialog(PaymentActivity.this.context, null, "数据发送中，请稍候...", true, false);
                        queryWeChatPayResult();
                }
            }
        }
    }
}
