/*
 * Decides whether an API call may go ahead by mapping a method key to an endpoint name and
 * checking that name against settings read from SdkConfig. isEnabled compares this instance's call
 * counter with a per-endpoint limit, and isNotBlocked looks for the endpoint in a list of blocked
 * names. Keys with no mapping pass both checks. The counter belongs to the instance and grows only
 * through recordCall.
 */
package com.obratix.android.api;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 判断接口是否可用
 */
public class ApiAvailabilityChecker {

    /**
     * Shared by all instances. The keys login and loginCached map to the same endpoint, and
     * isEnabled tells them apart by the key.
     */
    static HashMap apiNameMap = new HashMap();
    /**
     * Never reset here, so once it reaches a limit the matching check stays false for the rest of
     * this instance's life.
     */
    private int callCount;

    public ApiAvailabilityChecker() {
        this.callCount = 0;
    }

    // 配置中的key表示及其对应的接口地址
    static {
        apiNameMap.put("config", "config");
        apiNameMap.put("initConfig", "initConfig");
        apiNameMap.put("loginConfig", "loginConfig");
        apiNameMap.put("hotfix", "check_plug");
        apiNameMap.put("rsa", "rsa");
        apiNameMap.put("login", "login");
        apiNameMap.put("loginCached", "login");
        apiNameMap.put("myinfo", "user.info");
        apiNameMap.put("getcountry", "country.list");
        apiNameMap.put("telcheck", "check.tel");
        apiNameMap.put("phonecaptcha", "account.sms.sendCaptcha");
        apiNameMap.put("phoneregister", "reg.tel");
        apiNameMap.put("reg", "regV3");
        apiNameMap.put("order", "add.pay.order");
        apiNameMap.put("queryorder", "query_pay_order");
        apiNameMap.put("notifyzone", "notify.zone");
        apiNameMap.put("logout", "logout");
        apiNameMap.put("activate", "seal.bind");
        apiNameMap.put("refreshToken", "session.renewal");
        apiNameMap.put("renewToken", "session.renew");
        apiNameMap.put("getCoupon", "book.game.coupon");
        apiNameMap.put("verifyCoupon", "receive.game.coupon");
        apiNameMap.put("touristlogin", "tourist.login");
        apiNameMap.put("callCreateRole", "createrole");
        apiNameMap.put("getnotice", "notice.list");
        apiNameMap.put("touristbind", "bind.account");
        apiNameMap.put("callLogActivate", "activate");
        apiNameMap.put("callAuthenticate", "realname_auth");
        apiNameMap.put("resetpwd", "reset.pwd");
        apiNameMap.put("paypalVerify", "paypal_verify");
        apiNameMap.put("payCondition", "can_pay");
        apiNameMap.put("getFreeUrl", "getFreeUrl");
        apiNameMap.put("SDKAppConfig", "SDKAppConfig");
        apiNameMap.put("newRsa", "newRsa");
    }

    /**
     * 根据已调用次数和限制次数，判定该接口是否可用
     *
     * @param methodName 接口的key，如config、login
     */
    public boolean isEnabled(String methodName) {
        // Empty or unmapped keys are never limited.
        if (TextUtils.isEmpty(methodName)) {
            return true;
        }
        String apiName = (String) apiNameMap.get(methodName);
        if (TextUtils.isEmpty(apiName)) {
            return true;
        }
        // Only user.info, initConfig, loginConfig and login have call limits, each read from its
        // own SdkConfig getter. Every other endpoint is allowed.
        if (TextUtils.equals(apiName, "user.info")) {
            return isWithinLimit(SdkConfig.getInstance().getUserinfoSwitchCount());
        }
        if (TextUtils.equals(apiName, "initConfig")) {
            return isWithinLimit(SdkConfig.getInstance().getConfigInitSwitchTimes());
        }
        if (TextUtils.equals(apiName, "loginConfig")) {
            return isWithinLimit(SdkConfig.getInstance().getConfigLoginSwitchTimes());
        }
        if (TextUtils.equals(apiName, "login")) {
            if (TextUtils.equals(methodName, "loginCached")) {
                return isWithinLimit(SdkConfig.getInstance().getLoginSwitchCacheCount());
            }
            return isWithinLimit(SdkConfig.getInstance().getLoginSwitchNocacheCount());
        }
        return true;
    }

    /**
     * 根据受限请求的接口地址列表判定该接口是否可用
     *
     * @param methodName 接口的key，如config、login
     */
    public boolean isNotBlocked(String methodName) {
        boolean flag = true;
        try {
            // The lookup uses the endpoint name, not the key, so blocking login also blocks
            // loginCached. An unmapped key looks up null, which matches only if the list holds
            // null.
            String url = (String) apiNameMap.get(methodName);
            LinkedList blockedUrls = SdkConfig.getInstance().getLimitRequestUrls();
            if (blockedUrls != null && blockedUrls.contains(url)) {
                flag = false;
            }
        } catch (Exception e) {
            // do nothing
        }
        // Any exception while reading the list leaves the answer true, so a failed lookup never
        // blocks a call.
        return flag;
    }

    public void recordCall() {
        this.callCount++;
    }

    /**
     * 判断该接口已调用次数是否小于限制次数，-1表示不限制
     *
     * @param limitCount 限制次数
     */
    private boolean isWithinLimit(int limitCount) {
        // Example: with a limit of 3, counts 0, 1 and 2 pass and 3 fails. A limit of 0 always
        // fails, and -1 passes whatever the count.
        return limitCount == -1 || callCount < limitCount;
    }

}
