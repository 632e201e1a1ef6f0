/*
 * Exposes the game SDK as a process-wide singleton that initialize builds once: it loads the
 * native library, seeds static SdkConfig and starts an init request whose success and failure both
 * reach the caller as onSuccess. Most account and payment calls run an ActivityLauncher request on
 * a new thread and map its JSON reply. Result 1 goes to onSuccess with a Bundle, other results to
 * onFailed with the server's error_code and error_msg, and empty or unparsable replies to onError
 * with code 2001. Those callbacks arrive on the worker thread, but the no-network dialog's arrive
 * on the main thread. pay rejects orders with 8001 until notifyZone has stored SdkConfig.serverId.
 */
package com.obratix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.CollectApi;
import com.obratix.android.api.CollectApiManager;
import com.obratix.android.callbacklistener.AccountCallBackListener;
import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.ExitCallbackListener;
import com.obratix.android.callbacklistener.InitCallbackListener;
import com.obratix.android.callbacklistener.OrderCallbackListener;
import com.obratix.android.dynamic.IBSGameSdk;
import com.obratix.android.dynamic.IConstant;
import com.obratix.android.helper.ActivityLauncher;
import com.obratix.android.helper.PaymentHelper;
import com.obratix.android.model.SdkConfig;
import com.obratix.android.model.TouristCache;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UserCache;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.BSJNIUtils;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.ResourceIds;
import com.obratix.android.utils.SdkUtils;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields (instance, sessionReported, lock) are shared across the process, while the
 * Activity, handler and listeners belong to the single instance that initialize creates.
 */
public class ObraTix implements IBSGameSdk {

    /**
     * The Activity given to the first initialize call; every ActivityLauncher, cache, CollectApi
     * and the no-network dialog are built on it for the singleton's whole lifetime.
     */
    Activity context;
    /**
     * Bound to the main looper in the constructor so showNetworkErrorDialog can build its
     * AlertDialog on the UI thread while being called from worker threads.
     */
    private Handler mainHandler;
    /**
     * Null until initialize runs; getInstance returns it unchanged, so it may return null.
     */
    private static ObraTix instance = null;
    public AccountCallBackListener mAccountCallBack;
    /**
     * Read and written only inside synchronized (lock) in getFreeUrl, so once a reportSession call
     * has returned normally, later getFreeUrl calls skip it.
     */
    private static boolean sessionReported = false;

    /**
     * Class-wide monitor for sessionReported, shared by every getFreeUrl thread.
     */
    private static Object lock = new Object();

    /**
     * Runs every setup step in sequence on the caller's thread; only the final initSdk step
     * reports back, through listener.
     */
    @SuppressLint("NewApi")
    private ObraTix(final boolean debugMode,
                      final Activity ctx,
                      final String gameId,
                      final String gameKey,
                      final String bvid,
                      final String appkey,
                      final InitCallbackListener listener,
                      final ExitCallbackListener mExitListener) {
        // System.loadLibrary resolves libbsutils from the app's native libraries and throws
        // UnsatisfiedLinkError if it is missing, which aborts construction and leaves instance
        // null.
        System.loadLibrary("bsutils");


        // appKey takes the gameKey argument, not appkey; pay later reads SdkConfig.appKey when it
        // builds its CollectApi.
        SdkConfig.appKey = gameKey;
        SdkUtils.init(ctx);
        DynamicLoader.init(ctx);
        // Read only after DynamicLoader.init(ctx) on the line above; its SDK name, version and
        // flags feed SdkConfig.init below.
        IConstant cons = DynamicLoader.constants;

        BSJNIUtils.httpDnsEnterprise();
        this.context = ctx;
        this.mExitListener = mExitListener;
        // One launcher serves both refreshConfig and initSdk, whereas each request method below
        // creates a fresh ActivityLauncher.
        ActivityLauncher launcher = new ActivityLauncher(context);
        launcher.refreshConfig();
        SdkConfig.init(ctx, gameId, gameKey, bvid, appkey,
                cons.getSDK_NAME(), cons.getSDK_Version(), cons.isBiliSDK(),
                cons.getVersion());
        mainHandler = new Handler(context.getMainLooper());
        PaymentHelper.initBsApi(context);
        CollectApiManager.start(ctx);
        launcher.initSdk(new InitCallbackListener() {

            @Override
            public void onSuccess() {
                // listener may be null, in which case the init result is simply dropped.
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            // A failed init is forwarded as onSuccess, so both outcomes reach the caller as
            // onSuccess and its onFailed is never called from this wrapper.
            @Override
            public void onFailed() {
               onSuccess();
            }
        }, "initConfig");
    }

    public static ObraTix getInstance() {
        return instance;
    }

    /**
     * Only the first call constructs the SDK; later calls return that instance and ignore all
     * arguments, including new listeners and a different Activity. ResourceIds is initialized with
     * the application context before the constructor runs.
     */
    public static ObraTix initialize(final boolean testMode,
                                       final Activity context,
                                       final String gameId,
                                       final String gameKey,
                                       final String bvid,
                                       final String appkey,
                                       final InitCallbackListener listener,
                                       final ExitCallbackListener mExitListener) {

        if (instance == null) {
            ResourceIds.init(context.getApplicationContext());
            instance = new ObraTix(testMode, context, gameId, gameKey, bvid,
                    appkey,listener, mExitListener);
        }

        return instance;
    }

    public Activity getContext() {
        return context;
    }

    /**
     * Checks connectivity first; when offline, the user sees the no-network dialog and listener
     * gets onError 2002 once it is dismissed. On result 1 the Bundle's "result" key holds the
     * whole raw response text, unlike login and logout, which store the int 1 there.
     */
    @Override
    public void register(final CallbackListener listener) {
        new Thread() {
            public void run() {
                if (DynamicLoader.utils.isConnectingToInternet(context)) {

                    String responseText = new ActivityLauncher(context).register();


                    // A null or empty reply is treated as malformed server data and reported as
                    // onError 2001, the same code used when parsing fails.
                    if (responseText != null
                            && !responseText.equalsIgnoreCase("")) {

                        try {
                            JSONObject responseJson = new JSONObject(responseText);
                            // getInt throws JSONException when "result" is missing or not numeric,
                            // which routes to the 2001 catch below instead of onFailed.
                            if (1 == responseJson.getInt("result")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("result", responseText);
                                listener.onSuccess(bundle);
                            } else {

                                // error_code and error_msg are read with throwing getters, so a
                                // failure reply lacking either becomes onError 2001 rather than
                                // onFailed.
                                listener.onFailed(new ObraTixError(
                                        responseJson.getInt("error_code"),
                                        responseJson.getString("error_msg")));
                            }

                        } catch (JSONException e) {
                            LogUtils.printExceptionStackTrace(e);
                            listener.onError(new ObraTixError(
                                    2001,
                                    ErrorMessages
                                            .getErrorMessage(2001)
                            ));

                        }

                    } else {
                        listener.onError(new ObraTixError(
                                2001,
                                ErrorMessages
                                        .getErrorMessage(2001)
                        ));
                    }

                } else {
                    // Runs on the worker thread but only posts the dialog, so this thread ends
                    // without waiting for the user.
                    showNetworkErrorDialog(listener);
                }
            }
        }.start();

    }

    /**
     * Has no connectivity check, unlike register; a null or empty reply from showNotice is
     * reported as onError 2001.
     */
    @Override
    public void login(final CallbackListener listener) {
        new Thread() {
            public void run() {

                String responseText = new ActivityLauncher(context)
                        .showNotice();

                if (responseText != null
                        && !responseText.equalsIgnoreCase("")) {
                    try {
                        JSONObject responseJson = new JSONObject(responseText);
                        // Three outcomes: 1 fills the Bundle, -2 hands control to the exit
                        // listener, and any other value goes to onFailed.
                        int result = responseJson.getInt("result");
                        if (1 == result) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", 1);
                            // optString returns an empty string for an absent key, so missing user
                            // fields never fail the login; "username" and "nickname" both take the
                            // server's nickname value.
                            bundle.putString("uid", responseJson.optString("uid"));
                            bundle.putString("username", responseJson
                                    .optString("nickname"));
                            bundle.putString("nickname", responseJson
                                    .optString("nickname"));
                            bundle.putString("access_token", responseJson
                                    .optString("access_token"));

                            bundle.putString("expire_times",
                                    responseJson.optString("expire_times"));
                            bundle.putString("refresh_token",
                                    responseJson.optString("refresh_token"));
                            listener.onSuccess(bundle);
                        }else if(result == -2){
                            if(mExitListener!=null){
                                mExitListener.onExit();
                            }
                        }else {

                            listener.onFailed(new ObraTixError(
                                    responseJson.getInt("error_code"),
                                    responseJson.getString("error_msg")));
                        }

                    } catch (JSONException e) {
                        LogUtils.printExceptionStackTrace(e);
                        listener.onError(new ObraTixError(
                                2001,
                                ErrorMessages
                                        .getErrorMessage(2001)
                        ));

                    }

                } else {
                    listener.onError(new ObraTixError(
                            2001,
                            ErrorMessages
                                    .getErrorMessage(2001)
                    ));
                }

            }
        }.start();
    }

    /**
     * Uses the same reply mapping as register but with no connectivity check; a successful reply
     * yields result 1 and a fixed tips string instead of server data.
     */
    @Override
    public void logout(final CallbackListener listener) {
        new Thread() {
            public void run() {

                String responseText = new ActivityLauncher(context).logout();

                if (responseText != null
                        && !responseText.equalsIgnoreCase("")) {

                    try {
                        JSONObject responseJson = new JSONObject(responseText);
                        if (1 == responseJson.getInt("result")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", 1);
                            bundle.putString("tips", "注销成功");
                            listener.onSuccess(bundle);
                        } else {

                            listener.onFailed(new ObraTixError(
                                    responseJson.getInt("error_code"),
                                    responseJson.getString("error_msg")));
                        }

                    } catch (JSONException e) {
                        LogUtils.printExceptionStackTrace(e);
                        listener.onError(new ObraTixError(
                                2001,
                                ErrorMessages
                                        .getErrorMessage(2001)
                        ));

                    }

                } else {
                    listener.onError(new ObraTixError(
                            2001,
                            ErrorMessages
                                    .getErrorMessage(2001)
                    ));
                }

            }
        }.start();

    }

    /**
     * Logs the payment attempt, then validates SdkConfig.serverId synchronously before starting
     * the order thread; every callback carries cpOrderId so the caller can match it to its order.
     */
    @Override
    public void pay(final int uid,
                    final String username,
                    final String role,
                    final String serverId,
                    final int money,
                    final int gameMoney,
                    final String cpOrderId,
                    final String itemName,
                    final String itemDesc,
                    final String extensionInfo,
                    final String notifyUrl,
                    final String orderSign,
                    final OrderCallbackListener listener) {

        // The event is tagged with the zone stored in SdkConfig, not with the serverId argument.
        CollectApi collectApi = new CollectApi(context, SdkConfig.zoneId,
                com.obratix.android.api.SdkConfig.gameName, SdkConfig.appKey,
                String.valueOf(uid), SdkConfig.sdkVersion,
                SdkConfig.sdkName, SdkConfig.channel, SdkConfig.platform);


        // logPay runs before the serverId check, so an attempt is recorded even when the order is
        // rejected with 8001 below; money and gameMoney are sent as decimal strings.
        collectApi.logPay(0, String.valueOf(money), username,  role,
                String.valueOf(gameMoney), "", cpOrderId, itemName,
                9000, orderSign);
		// The serverId argument is not consulted here. In this class only notifyZone sets
		// SdkConfig.serverId, and only when a user or tourist is logged in, so pay fails with 8001
		// until that thread has run. This onError fires on the caller's thread, unlike the others.
		if(TextUtils.isEmpty(SdkConfig.serverId)){
			listener.onError(cpOrderId,
                    new ObraTixError(
                            8001,
                            ErrorMessages
                                    .getErrorMessage(8001)));
			return;
		}
        new Thread() {
            public void run() {
                // When offline, the no-network dialog is shown and its result is bridged to this
                // OrderCallbackListener below.
                if (DynamicLoader.utils.isConnectingToInternet(context)) {
                    String responseText = new ActivityLauncher(context)
                            .pay(uid, username,  role,
                                    serverId, money, gameMoney,
                                    cpOrderId, itemName, itemDesc, extensionInfo,
                                    notifyUrl, orderSign);

                    if (responseText != null
                            && !responseText.equalsIgnoreCase("")) {
                        try {
                            JSONObject responseJson = new JSONObject(responseText);
                            if (1 == responseJson.getInt("result")) {
                                // The SDK trade number is read from "bs_trade_no"; if it is
                                // absent, getString throws and the order is reported as onError
                                // 2001 even though result was 1.
                                String trade_no = responseJson
                                        .getString("bs_trade_no");

                                listener.onSuccess(cpOrderId, trade_no);
                            } else {

                                listener.onFailed(cpOrderId,
                                        new ObraTixError(responseJson
                                                .getInt("error_code"),
                                                responseJson
                                                        .getString("error_msg")));
                            }

                        } catch (JSONException e) {
                            LogUtils.printExceptionStackTrace(e);
                            listener.onError(cpOrderId,
                                    new ObraTixError(
                                            2001,
                                            ErrorMessages
                                                    .getErrorMessage(2001)
                                    ));

                        }

                    } else {
                        listener.onError(cpOrderId,
                                new ObraTixError(
                                        2001,
                                        ErrorMessages
                                                .getErrorMessage(2001)));
                    }

                } else {
                    // Adapts the dialog's CallbackListener to the order listener by adding
                    // cpOrderId; onSuccess stays empty because the dialog only ever reports
                    // onError 2002.
                    showNetworkErrorDialog(new CallbackListener() {

                        @Override
                        public void onSuccess(Bundle ret) {
                        }

                        @Override
                        public void onFailed(ObraTixError error) {
                            listener.onFailed(cpOrderId, error);
                        }

                        @Override
                        public void onError(ObraTixError error) {
                            listener.onError(cpOrderId, error);
                        }
                    });
                }

            }
        }.start();

    }

    /**
     * The success Bundle carries the boolean "isRealNameAuth"; getBoolean throws when that key is
     * missing, turning such a reply into onError 2001.
     */
    @Override
    public void isRealNameAuth(final CallbackListener listener) {
        new Thread() {
            public void run() {

                String responseText = new ActivityLauncher(context)
                        .checkRealNameAuth();

                if (responseText != null
                        && !responseText.equalsIgnoreCase("")) {

                    try {
                        JSONObject responseJson = new JSONObject(responseText);
                        if (1 == responseJson.getInt("result")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", 1);
                            bundle.putBoolean("isRealNameAuth",
                                    responseJson.getBoolean("isRealNameAuth"));
                            listener.onSuccess(bundle);
                        } else {

                            listener.onFailed(new ObraTixError(
                                    responseJson.getInt("error_code"),
                                    responseJson.getString("error_msg")));
                        }

                    } catch (JSONException e) {
                        LogUtils.printExceptionStackTrace(e);
                        listener.onError(new ObraTixError(
                                2001,
                                ErrorMessages
                                        .getErrorMessage(2001)
                        ));

                    }

                } else {
                    listener.onError(new ObraTixError(
                            2001,
                            ErrorMessages
                                    .getErrorMessage(2001)
                    ));
                }

            }
        }.start();

    }

    /**
     * Reports login state as the boolean "logined" copied from the server reply; result 1 only
     * means the query succeeded, so callers must check "logined" for the actual state.
     */
    @Override
    public void isLogin(final CallbackListener listener) {
        new Thread() {
            public void run() {

                String responseText = new ActivityLauncher(context).checkLoginState();

                if (responseText != null
                        && !responseText.equalsIgnoreCase("")) {

                    try {
                        JSONObject responseJson = new JSONObject(responseText);
                        if (1 == responseJson.getInt("result")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", 1);
                            bundle.putBoolean("logined", responseJson
                                    .getBoolean("logined"));
                            listener.onSuccess(bundle);
                        } else {

                            listener.onFailed(new ObraTixError(
                                    responseJson.getInt("error_code"),
                                    responseJson.getString("error_msg")));
                        }

                    } catch (JSONException e) {
                        LogUtils.printExceptionStackTrace(e);
                        listener.onError(new ObraTixError(
                                2001,
                                ErrorMessages
                                        .getErrorMessage(2001)
                        ));

                    }

                } else {
                    listener.onError(new ObraTixError(
                            2001,
                            ErrorMessages
                                    .getErrorMessage(2001)
                    ));
                }

            }
        }.start();

    }

    /**
     * Fills more fields than login (last_login_time, s_avatar, avatar) but has no "nickname" key;
     * "username" carries the server's nickname, and absent fields become empty strings via
     * optString.
     */
    @Override
    public void getUserInfo(final CallbackListener listener) {
        new Thread() {
            public void run() {

                String responseText = new ActivityLauncher(context).getUserInfo();

                if (responseText != null
                        && !responseText.equalsIgnoreCase("")) {

                    try {
                        JSONObject responseJson = new JSONObject(responseText);
                        if (1 == responseJson.getInt("result")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", 1);
                            bundle.putString("uid",
                                    responseJson.optString("uid"));
                            bundle.putString("username",
                                    responseJson.optString("nickname"));

                            bundle.putString("access_token", responseJson
                                    .optString("access_token"));

                            bundle.putString("expire_times",
                                    responseJson.optString("expire_times"));
                            bundle.putString("refresh_token",
                                    responseJson.optString("refresh_token"));
                            bundle.putString("last_login_time",
                                    responseJson.optString("last_login_time"));
                            bundle.putString("s_avatar",
                                    responseJson.optString("s_avatar"));
                            bundle.putString("avatar",
                                    responseJson.optString("avatar"));
                            listener.onSuccess(bundle);
                        } else {

                            listener.onFailed(new ObraTixError(
                                    responseJson.getInt("error_code"),
                                    responseJson.getString("error_msg")));
                        }

                    } catch (JSONException e) {
                        LogUtils.printExceptionStackTrace(e);
                        listener.onError(new ObraTixError(
                                2001,
                                ErrorMessages
                                        .getErrorMessage(2001)
                        ));

                    }

                } else {
                    listener.onError(new ObraTixError(
                            2001,
                            ErrorMessages
                                    .getErrorMessage(2001)
                    ));
                }

            }
        }.start();

    }

    /**
     * Returns immediately; the work runs on a new thread and reports nothing back. A logged-in
     * account is checked before a tourist, and when neither is logged in no SdkConfig field is
     * set, which keeps pay failing with 8001.
     */
    public void notifyZone(final String zoneId,
                           final String zoneName,
                           final String serverName,
                           final String serverId) {

        new Thread() {
            public void run() {
                try {


                    boolean isTourist = DynamicLoader.utils.checkIsTouristLogined(context);
                    boolean isLogin = DynamicLoader.utils.checkIsLogined(context);
                    // The four SdkConfig fields are stored before the server call, so even if
                    // notifyZone throws ObraTixExceptionCode and is only logged, pay will accept
                    // orders afterwards.
                    if (isLogin) {
                        SdkConfig.zoneId = zoneId;
                        SdkConfig.zoneName = zoneName;
                        SdkConfig.serverId = serverId;
                        SdkConfig.serverName = serverName;
                        UserCache cache = new UserCache(context);
                        UserParcelable user = cache.getUser();

                        DynamicLoader.authApi.notifyZone(context,
                                String.valueOf(user.uid), user.access_token,
                                zoneId, zoneName, serverName, serverId);

                    } else if (isTourist) {
                        SdkConfig.zoneId = zoneId;
                        SdkConfig.zoneName = zoneName;
                        SdkConfig.serverId = serverId;
                        SdkConfig.serverName = serverName;
                        // Follows the same steps as the account branch, but uid and access_token
                        // come from the cached tourist user.
                        TouristCache touristUserCache = new TouristCache(context);
                        TouristUserParceable user = touristUserCache.getTouristUser();

                        DynamicLoader.authApi.notifyZone(context,
                                String.valueOf(user.uid), user.access_token,
                                zoneId, zoneName, serverName, serverId);
                    }
                } catch (ObraTixExceptionCode e) {
                    // Only ObraTixExceptionCode is caught here; it is logged, and the zone fields
                    // assigned above stay in place.
                    LogUtils.printExceptionStackTrace(e);

                }
            }

        }.start();

    }

    /**
     * Read from DynamicLoader.constants, the same source the constructor passes to SdkConfig.init.
     */
    public String sdkVersion() {
        return DynamicLoader.constants.getSDK_Version();
    }

    /**
     * Posts to mainHandler because AlertDialog must be built and shown on the UI thread, while
     * callers run on worker threads. Both the OK button and cancelling the dialog, such as with
     * the back key, report onError 2002; listener.onFailed is never called from here.
     */
    protected void showNetworkErrorDialog(final CallbackListener listener) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder ab = new AlertDialog.Builder(context);
                ab.setTitle("提示");
                ab.setMessage("网络未连接，请先连接到互联网");
                ab.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                listener.onError(new ObraTixError(
                                        2002,
                                        ErrorMessages
                                                .getErrorMessage(2002)
                                ));

                            }
                        });

                // Without this listener, dismissing the dialog by cancelling would leave the
                // caller with no callback.
                ab.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onError(new ObraTixError(
                                2002,
                                ErrorMessages
                                        .getErrorMessage(2002)
                        ));

                    }
                });
                ab.show();

            }
        });

    }

    /**
     * Set once by the constructor from initialize's argument and may be null; login calls its
     * onExit when the server answers result -2.
     */
    public ExitCallbackListener mExitListener;

    @Override
    public void setAccountListener(AccountCallBackListener mAccountCallBack) {
        this.mAccountCallBack = mAccountCallBack;
    }

    /**
     * Nothing is reported to the caller. The role is recorded with authApi first, then logged to
     * CollectApi under the current uid. Any ObraTixExceptionCode, HttpException or IOException is
     * only logged, and an exception from recordRole skips the CollectApi log.
     */
    @Override
    public void createRole(final String roleId, final String roleName) {

        new Thread() {
            public void run() {
                try {


                    boolean isTourist = DynamicLoader.utils.checkIsTouristLogined(context);
                    boolean isLogin = DynamicLoader.utils.checkIsLogined(context);
                    // Account login is checked before tourist login; with neither, no role is
                    // recorded.
                    if (isLogin) {
                        DynamicLoader.authApi.recordRole(context, roleId, roleName);
                        UserCache cache = new UserCache(context);
                        UserParcelable user = cache.getUser();
                        // CollectApi is built here with only the context and uid, unlike the full
                        // constructor that pay uses.
                        new CollectApi(context, user.uid+"")
                                .logCreateRole(roleId,roleName);
                    } else if (isTourist) {


                        DynamicLoader.authApi.recordRole(context, roleId, roleName);
                        TouristCache touristUserCache = new TouristCache(context);
                        TouristUserParceable user = touristUserCache.getTouristUser();
                        new CollectApi(context, user.uid+"")
                                .logCreateRole(roleId,roleName);

                    }
                } catch (ObraTixExceptionCode e) {
                   LogUtils.printExceptionStackTrace(e);

                } catch (HttpException e) {
                    LogUtils.printExceptionStackTrace(e);
                } catch (IOException e) {
                    LogUtils.printExceptionStackTrace(e);
                }
            }

        }.start();

    }

    /**
     * Static and independent of the singleton, since it builds its own ActivityLauncher from the
     * given activity. Success is judged by the presence of a "result" key, not its value:
     * {"result":0,"target_url":""} still reaches onSuccess with result 0 and an empty target_url.
     */
    public static void getFreeUrl(final Activity activity,
                                  final String vorderId,
                                  final String payChannel,
                                  final String uid,
                                  final CallbackListener listener){

        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityLauncher launcher = new ActivityLauncher(activity);
                // Holding lock across reportSession makes concurrent first callers wait; once the
                // first holder's call returns, the rest see sessionReported true and skip it.
                synchronized (lock) {
                    if(!sessionReported) {
                        launcher.reportSession();
                        sessionReported = true;
                    }
                }

                String responseText = launcher.requestPayUrl(vorderId, payChannel, uid);
                JSONObject responseJson = null;
                // TextUtils.isEmpty covers both null and empty replies, which are mapped to
                // onError 2001 as in the instance methods.
                if(TextUtils.isEmpty(responseText)) {
                    listener.onError(new ObraTixError(
                            2001,
                            ErrorMessages.getErrorMessage(2001)
                    ));
                } else {
                    try {
                        responseJson = new JSONObject(responseText);
                        if(responseJson.has("result")){
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", responseJson.optInt("result"));
                            bundle.putString("target_url", responseJson.optString("target_url"));
                            listener.onSuccess(bundle);
                        } else {
                            // Without "result", the reply must carry error_code and error_msg; if
                            // either is missing, getInt or getString throws and the catch below
                            // reports 2001. This catch does not log the exception, unlike the
                            // instance methods.
                            listener.onFailed(new ObraTixError(responseJson.getInt("error_code"),
                                    responseJson.getString("error_msg")));
                        }

                    } catch (JSONException e) {
                        listener.onError(new ObraTixError(
                                2001,
                                ErrorMessages.getErrorMessage(2001)
                        ));

                    }
                }
            }
        }).start();

    }

    /**
     * Returns whatever SdkConfig currently holds; nothing in this class assigns it.
     */
    public static String getSdkType() {
        return SdkConfig.sdkType;
    }

    /**
     * Reads a line from the asset distributor.txt via SdkConfig.readAssetLine. A line reading
     * "1024" returns "1024", while a null or empty result falls back to the channel "1".
     */
    public static String getChannelId(Activity activity) {
        String distributor = SdkConfig.readAssetLine(activity, "distributor.txt");
        if (TextUtils.isEmpty(distributor)) {
            return "1";
        } else {
            return distributor;
        }
    }

}
