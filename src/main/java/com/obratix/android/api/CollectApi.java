/*
 * Every report method wraps a request object around a holder and hands it to send, which queues
 * the work on one daemon thread. On that thread the extras, actionname and ts are written into the
 * target map, and requestWithFallback sends it over the infoc hosts under the key
 * gameInfoc_<actionname>. Common values come from model.SdkConfig when the instance is built,
 * while hosts and server time come from this package's SdkConfig. logLoad replays a cached map on
 * a copy with no action name, so its stored actionname and ts stay as they were.
 */
package com.obratix.android.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.obratix.android.model.UnicomUser;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.PrefsUtils;
import com.obratix.android.utils.SerializeUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 数据上报。每条上报在后台上报线程里经 gameInfoc 域名组发出：GET &lt;infoc host&gt;?k=v&amp;...（不签名，
 * 参数 = 公共参数 app_id, game_id, channel_id, platform, sdk_ver, version, udid, uid, ts, actionname
 * 加各请求类写入的字段），只要求 2xx，响应体不读。不向调用方抛异常；发不出去时把参数表追加到
 * collectApi_params_cache，由 CollectApiManager 定时经 logLoad 原样重发。
 */
public class CollectApi {

    private static final String PARAMS_CACHE = "collectApi_params_cache";

    /**
     * 所有上报排在同一个线程里：各请求类会改写共享的 params，串行执行避免并发修改。
     */
    private static final ExecutorService reportExecutor = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "obratix-collect");
                    // A daemon thread does not hold the process open for queued reports, and
                    // having a single thread keeps the reports in call order.
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /** 上报公共参数；各请求类写入的值会留给本实例之后的上报 */
    public final Map<String, String> params = new HashMap<String, String>();
    public final Context context;

    public CollectApi(Context context) {
        // The application context is kept when there is one, so queued work holds no Activity; a
        // null context is accepted and only turns off caching.
        Context appContext = context == null ? null : context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        // These values are read once, here; later changes to model.SdkConfig do not reach this
        // instance.
        params.put("app_id", ObraTixApi.nonNull(com.obratix.android.model.SdkConfig.appId));
        params.put("game_id", ObraTixApi.nonNull(com.obratix.android.model.SdkConfig.gameId));
        params.put("channel_id", ObraTixApi.nonNull(com.obratix.android.model.SdkConfig.channel));
        params.put("platform", ObraTixApi.nonNull(com.obratix.android.model.SdkConfig.platform));
        params.put("sdk_ver", ObraTixApi.sdkVersion());
        params.put("version", ObraTixApi.nonNull(com.obratix.android.model.SdkConfig.versionName));
        params.put("udid", ObraTixApi.nonNull(com.obratix.android.model.SdkConfig.deviceId));
        // uid starts empty and stays empty unless a constructor is given one.
        params.put("uid", "");
    }

    public CollectApi(Context context, String uid) {
        this(context);
        putIfSet("uid", uid);
    }

    public CollectApi(Context context, String type, String sdkVersion, String deviceInfo) {
        this(context);
        putIfSet("type", type);
        putIfSet("sdk_ver", sdkVersion);
        putIfSet("device_info", deviceInfo);
    }

    /**
     * 调用方按此顺序传入；空值保留默认的公共参数。
     */
    public CollectApi(Context context, String serverId, String merchantId, String appId, String uid,
                      String platform, String sdkVersion, String channel, String deviceId) {
        this(context);
        putIfSet("server_id", serverId);
        putIfSet("merchant_id", merchantId);
        putIfSet("app_id", appId);
        putIfSet("uid", uid);
        putIfSet("platform", platform);
        putIfSet("sdk_ver", sdkVersion);
        putIfSet("channel_id", channel);
        putIfSet("udid", deviceId);
    }

    private void putIfSet(String key, String value) {
        // A null or empty value leaves the default in place, so an empty appId keeps
        // model.SdkConfig.appId.
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    /** 把参数逐个追加到查询串，null 按空串发送 */
    public static void appendParams(Map<String, String> params, Uri.Builder builder) {
        // Entries are appended in the map's iteration order, which a HashMap does not fix.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), ObraTixApi.nonNull(entry.getValue()));
        }
    }

    public void reportLogin(int result, String username, int code) {
        // The username is written into params as an extra, while the result and code travel in the
        // holder.
        send(new LoginResultRequest(new LoginReportHolder(this, result, code)), params, "login",
                "username", username);
    }

    public void reportLoginWithExtra(int result, String username, int code, String message) {
        send(new LoginFailureRequest(new LoginErrorReportHolder(this, result, code, message)), params, "login",
                "username", username);
    }

    public void reportRegister(int result, String username, int code) {
        send(new RegisterResultRequest(new RegisterReportHolder(this, result, code)), params, "reg",
                "username", username);
    }

    public void logCheck(String result, String localCheck, String serverCheck, String method, String content) {
        send(new CheckResultRequest(new CheckReportHolder(this, result, localCheck, serverCheck, method, content)),
                params, "check");
    }

    public void logPay(int result, String money, String username, String role, String gameMoney,
                       String bsTradeNo, String outTradeNo, String itemName, int code, String orderSign) {
        send(new PayResultRequest(new PayReportHolder(this, result, money, bsTradeNo, outTradeNo, itemName,
                gameMoney, code, orderSign)), params, "pay", "username", username, "role", role);
    }

    public void logPayThird(int result, String money, String username, String role, String gameMoney,
                            String bsTradeNo, String outTradeNo, String itemName, int code, String paymentId) {
        send(new PaymentIdRequest(new PaymentReportHolder(this, result, money, bsTradeNo, outTradeNo, itemName,
                gameMoney, code, paymentId)), params, "pay", "username", username, "role", role);
    }

    public void logPayAlt(int result, String money, String username, String role, String gameMoney,
                          String bsTradeNo, String outTradeNo, String itemName, int code, String externalUid) {
        send(new ExternalPayRequest(new ExternalPayReportHolder(this, result, money, bsTradeNo, outTradeNo,
                itemName, gameMoney, code, externalUid)), params, "pay", "username", username, "role", role);
    }

    /** 设备激活（CollectActivateRequest 在已记录激活时跳过） */
    public void logActivate() {
        send(new CollectActivateRequest(new ActivateReportHolder(params, context)), params, "activate");
    }

    public void logCreateRole(String roleId, String roleName) {
        // Role creation reuses the activate request class and differs only by its actionname and
        // the role extras.
        send(new CollectActivateRequest(new ActivateReportHolder(params, context)), params, "create_role",
                "role_id", roleId, "role_name", roleName);
    }

    /** 免流地址的获取结果；user 为 null 表示失败 */
    public void logFreeFlow(int code, String message, String url, UnicomUser user) {
        if (user == null) {
            // Without a user only code, message and url go out; the user variant adds ip, flag,
            // product and target_url.
            send(new CollectActivateRequest(new ActivateReportHolder(params, context)), params, "free_flow",
                    "code", String.valueOf(code), "message", message, "url", url);
        } else {
            send(new CollectActivateRequest(new ActivateReportHolder(params, context)), params, "free_flow",
                    "code", String.valueOf(code), "message", message, "url", url,
                    "ip", user.getIp(), "flag", String.valueOf(user.getFlag()),
                    "product", String.valueOf(user.getProduct()), "target_url", user.getTargetUrl());
        }
    }

    /** 原样重发一条缓存的上报参数 */
    public void logLoad(Context context, Map<String, String> cachedParams) {
        // A cached map with no actionname is dropped, since the api key gameInfoc_<actionname> is
        // built from it.
        if (cachedParams == null || TextUtils.isEmpty(cachedParams.get("actionname"))) {
            return;
        }
        // Sent from a copy so this instance's params stay as they are; with a null action name,
        // send writes nothing into it and, on failure, caches it again unchanged.
        Map<String, String> resend = new HashMap<String, String>(cachedParams);
        send(new CollectActivateRequest(new ActivateReportHolder(resend, context)), resend, null);
    }

    /**
     * 在上报线程里写入 actionname、上报时间与附加参数，再经 gameInfoc 域名组发送。
     * actionName 为 null 时（重发）参数表原样发送。失败时缓存 target。
     */
    private void send(final BaseApiRequest request, final Map<String, String> target,
                      final String actionName, final String... extra) {
        try {
            reportExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (actionName != null) {
                            // Extras are key-value pairs and a trailing key without a value is
                            // skipped, so ("a", "1", "b") writes only a=1; a null value is written
                            // as an empty string.
                            for (int i = 0; i + 1 < extra.length; i += 2) {
                                target.put(extra[i], ObraTixApi.nonNull(extra[i + 1]));
                            }
                            target.put("actionname", actionName);
                            // ts is rewritten on every send, so a report carries the server time
                            // at which its turn came on the thread, not the time of the call.
                            target.put("ts", String.valueOf(SdkConfig.getCurrentServerTime()));
                        }
                        request.requestWithFallback(0, SdkConfig.getInstance().getInfocHosts(),
                                "gameInfoc_" + target.get("actionname"));
                    } catch (Exception e) {
                        LogUtils.printExceptionStackTrace(e);
                        cacheParams(target);
                    }
                }
            });
        } catch (RuntimeException e) {
            // A task the executor refuses is only logged, and nothing is cached.
            LogUtils.printExceptionStackTrace(e);
        }
    }

    /** 追加到 collectApi_params_cache（序列化的 LinkedList<Map<String,String>>） */
    private void cacheParams(Map<String, String> target) {
        // Without a context there are no preferences to write to, so the report is dropped.
        if (context == null) {
            return;
        }
        try {
            LinkedList<Map<String, String>> cached = null;
            Object stored = SerializeUtils.deserialize(PrefsUtils.getString(context, PARAMS_CACHE));
            // Anything other than a LinkedList, including an empty preference, starts a new list
            // that replaces what was stored.
            if (stored instanceof LinkedList) {
                cached = (LinkedList<Map<String, String>>) stored;
            }
            if (cached == null) {
                cached = new LinkedList<Map<String, String>>();
            }
            // Copied so that later writes to params do not change the cached entry.
            cached.add(new HashMap<String, String>(target));
            PrefsUtils.putString(context, PARAMS_CACHE, SerializeUtils.serialize(cached));
        } catch (RuntimeException e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }
}
