/*
 * Each request method builds one Bundle keyed as its task reads it, then runs that task through
 * start. The singleton must get a context from init before any request method runs; until then
 * appContext is null and every task is built with a null context. SmsCodeTask and
 * TouristUpgradeTask are nested here. Each calls DynamicLoader.authApi and sets code 1 on success.
 * On ObraTixExceptionCode each passes the exception's code and message to setError. Both return
 * the same Bundle either way.
 */
package com.obratix.android.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.obratix.android.DynamicLoader;
import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.callbacklistener.TaskCallBackListener;
import com.obratix.android.task.ActivateAuthTask;
import com.obratix.android.task.BaseSdkTask;
import com.obratix.android.task.CaptchaLoginTask;
import com.obratix.android.task.CouponBindTask;
import com.obratix.android.task.GetAreaTask;
import com.obratix.android.task.LoginTask;
import com.obratix.android.task.PaypalOrderTask;
import com.obratix.android.task.RealNameVerifyTask;
import com.obratix.android.task.RegisterTask;
import com.obratix.android.task.ResetPasswordTask;
import com.obratix.android.utils.LogUtils;

/**
 * 界面发起的服务器请求：每个方法把参数按对应task读取的键放入Bundle，并在后台执行该task。
 * 结果通过TaskCallBackListener返回：code 1 为成功，0 为失败（e_code、message）。
 */
public class ActivityHelper {
    /**
     * Holds the application context rather than the Activity, so the long-lived singleton does not
     * keep a finished Activity alive; it is written under the class lock in init.
     */
    private Context appContext;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ActivityHelper instance;

    /**
     * Lazily creates the singleton; the second null check inside the lock stops two threads that
     * both passed the first check from each creating one.
     */
    public static ActivityHelper getInstance() {
        if (instance == null) {
            synchronized (ActivityHelper.class) {
                if (instance == null) {
                    instance = new ActivityHelper();
                }
            }
        }
        return instance;
    }

    /**
     * May be called again with another Activity, since only its application context is kept;
     * returns this so calls chain, e.g. getInstance().init(activity).login(...).
     */
    public ActivityHelper init(Activity activity) {
        synchronized (ActivityHelper.class) {
            appContext = activity.getApplicationContext();
        }
        return this;
    }

    /** task的doInBackground把参数强转为String[]，所以统一以String[]启动 */
    private void start(BaseSdkTask task) {
        task.execute(new String[]{""});
    }

    /**
     * 账号密码登录（LoginTask，密码按task读取的键""传入）
     */
    public void login(String username, String password, String uid, String accessKey, TaskCallBackListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        bundle.putString("", password);
        bundle.putString("uid", uid);
        // LoginTask gets the key access_key, while activate and upgradeTourist use access_token.
        bundle.putString("access_key", accessKey);
        start(new LoginTask(appContext, listener, bundle));
    }

    /**
     * 提交激活码
     */
    public void activate(String accessKey, String activation, TaskCallBackListener listener) {
        Bundle bundle = new Bundle();
        // The accessKey argument is stored under access_token, not access_key.
        bundle.putString("access_token", accessKey);
        bundle.putString("activation", activation);
        start(new ActivateAuthTask(appContext, listener, bundle));
    }

    /**
     * 用户名+图形验证码注册，成功时result为新用户的uid
     */
    public void registerByName(String username, String captcha, String password, TaskCallBackListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        bundle.putString("captcha", captcha);
        bundle.putString("password", password);
        start(new CaptchaLoginTask(appContext, listener, bundle));
    }

    /**
     * 手机号+短信验证码注册，成功时request为新用户的uid（手机号按task读取的键""传入）
     */
    public void registerByPhone(String phone, String areaCode, String nickname, String smsCode, String password,
                                TaskCallBackListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("", phone);
        // areaCode is sent as country_id, the same key resetPassword, sendSmsCode and
        // upgradeTourist use.
        bundle.putString("country_id", areaCode);
        bundle.putString("nickname", nickname);
        bundle.putString("captcha", smsCode);
        bundle.putString("password", password);
        start(new RegisterTask(appContext, listener, bundle));
    }

    /**
     * 通过短信验证码重设密码（手机号按task读取的键""传入）
     */
    public void resetPassword(String phone, String areaCode, String smsCode, String newPassword,
                              TaskCallBackListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("", phone);
        bundle.putString("country_id", areaCode);
        bundle.putString("captcha", smsCode);
        // The new password goes under reset_pwd, not password as in the registration helpers.
        bundle.putString("reset_pwd", newPassword);
        start(new ResetPasswordTask(appContext, listener, bundle));
    }

    /**
     * 发送短信验证码；codeType ""为注册，"1"为重设密码。e_code -105 表示需要图形验证码
     */
    public void sendSmsCode(String phone, String captcha, String areaCode, String codeType, TaskCallBackListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        bundle.putString("captcha", captcha);
        bundle.putString("country_id", areaCode);
        bundle.putString("type", codeType);
        // SmsCodeTask, nested below, reads these four keys back by the same names.
        start(new SmsCodeTask(appContext, listener, bundle));
    }

    /**
     * 实名认证
     */
    public void submitRealname(String uid, String realName, String idCard, TaskCallBackListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("real_name", realName);
        bundle.putString("id_card", idCard);
        start(new RealNameVerifyTask(appContext, listener, bundle));
    }

    /**
     * 获取国家/地区列表，结果写入AreaData
     */
    public void loadAreaList(TaskCallBackListener listener) {
        // The request carries no parameters, but a fresh Bundle is still passed so the task has
        // one to work with.
        start(new GetAreaTask(appContext, listener, new Bundle()));
    }

    /**
     * 领取登录结果中的礼券
     */
    public void receiveCoupon(ObraTixAuth auth, TaskCallBackListener listener) {
        Bundle bundle = new Bundle();
        // ObraTixAuth must be Parcelable for putParcelable to compile; the whole login result
        // travels under the key auth.
        bundle.putParcelable("auth", auth);
        start(new CouponBindTask(appContext, listener, bundle));
    }

    /**
     * 查询PayPal订单状态，成功时result为paypal_status（2 已支付）
     */
    public void checkPaypalOrder(String rechargeOrderNo, String paymentId, TaskCallBackListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("recharge_order_no", rechargeOrderNo);
        bundle.putString("payment_id", paymentId);
        start(new PaypalOrderTask(appContext, listener, bundle));
    }

    /**
     * 游客升级为正式账号（绑定手机号与密码）
     */
    public void upgradeTourist(String phone, String areaCode, String smsCode, String accessToken, String password,
                               TaskCallBackListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        bundle.putString("country_id", areaCode);
        bundle.putString("captcha", smsCode);
        bundle.putString("access_token", accessToken);
        bundle.putString("password", password);
        // TouristUpgradeTask, nested below, reads all five values back under these same keys.
        start(new TouristUpgradeTask(appContext, listener, bundle));
    }

    /** 发送短信验证码（api key phonecaptcha） */
    private static class SmsCodeTask extends BaseSdkTask {
        SmsCodeTask(Context context, TaskCallBackListener listener, Bundle bundle) {
            super(context, listener, bundle);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                DynamicLoader.authApi.sendVerifyCode(this.context, this.bundle.getString("phone"),
                        this.bundle.getString("country_id"), this.bundle.getString("captcha"),
                        this.bundle.getString("type"));
                // Reached only if sendVerifyCode returns without throwing; the catch path hands
                // the failure to setError instead.
                this.bundle.putInt("code", 1);
            } catch (ObraTixExceptionCode e) {
                LogUtils.printExceptionStackTrace(e);
                // The server's error code and message are handed to setError to form the failure
                // result.
                setError(e.mCode, e.getErrorMessage());
            }
            // Returned on both paths, so on failure it still holds the original request parameters
            // as well.
            return this.bundle;
        }
    }

    /** 游客升级绑定（api key touristbind） */
    private static class TouristUpgradeTask extends BaseSdkTask {
        TouristUpgradeTask(Context context, TaskCallBackListener listener, Bundle bundle) {
            super(context, listener, bundle);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // The boolean answer is stored under result next to code 1, in the same Bundle
                // that carried the inputs.
                boolean result = DynamicLoader.authApi.hasAccount(this.context, this.bundle.getString("phone"),
                        this.bundle.getString("country_id"), this.bundle.getString("captcha"),
                        this.bundle.getString("access_token"), this.bundle.getString("password"));
                this.bundle.putInt("code", 1);
                this.bundle.putBoolean("result", result);
            } catch (ObraTixExceptionCode e) {
                LogUtils.printExceptionStackTrace(e);
                setError(e.mCode, e.getErrorMessage());
            }
            return this.bundle;
        }
    }
}
