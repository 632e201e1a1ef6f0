/*
 * Declares the client's server operations: SDK start-up and configuration, login and session
 * renewal for accounts and tourists, phone registration and password reset, payment orders and
 * their status, coupons, notices, role and zone reports, real-name checks and image loading. Every
 * method takes a Context as its first argument. Methods that also declare HttpException and
 * IOException let callers tell a transport failure apart from a coded ObraTixExceptionCode.
 */
package com.obratix.android.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.obratix.android.model.CouponInfo;
import com.obratix.android.model.NoticeInfo;

import java.io.IOException;

import org.apache.http.HttpException;

public interface SdkApi {
    /**
     * Network failures surface as HttpException or IOException, so a caller can retry on those and
     * handle coded errors separately.
     */
    public abstract void init(Context appContext) throws ObraTixExceptionCode, HttpException, IOException;

    /**
     * 拉取配置；extra 为接口 key（如 "initConfig"）。网络失败时调用方以 init 重试。
     */
    public abstract void activate(Context appContext, String extra)
            throws ObraTixExceptionCode, HttpException, IOException;

    /**
     * Unlike authenticateWithCode, this takes no login type; both return an ObraTixAuth.
     */
    public abstract ObraTixAuth login(Context appContext, String username,
                                      String password, String uid,
                                      String accessKey) throws ObraTixExceptionCode, HttpException, IOException;

    /**
     * Account refresh passes the username and password, then the uid, access key and
     * login type, in the positions shown here.
     */
    public abstract ObraTixAuth authenticateWithCode(Context appContext, String username,
                                                       String password, String uid,
                                                       String accessKey, String loginType)
            throws ObraTixExceptionCode, HttpException, IOException;

    public abstract ObraTixAuth refreshToken(Context appContext, String accessToken)
            throws ObraTixExceptionCode, HttpException, IOException;

    public abstract void syncConfig(Context appContext) throws ObraTixExceptionCode, HttpException, IOException;

    /**
     * Declares only ObraTixExceptionCode, so any other failure must come wrapped in it or as an
     * unchecked exception. The same holds for every method here that declares only it.
     */
    public abstract void sendVerifyCode(Context appContext, String tel, String countryId,
                                        String captcha, String type) throws ObraTixExceptionCode;

    public abstract void resetPassword(Context appContext, String tel, String countryId,
                                       String captcha, String password) throws ObraTixExceptionCode;

    /** 手机号注册，返回 uid */
    public abstract String register(Context appContext, String tel,
                                    String countryId, String nickname, String captcha, String password)
            throws ObraTixExceptionCode;

    /**
     * Token and tourist refresh pass an access token and a login type. ObraTixExceptionCode with
     * code -101 or 500002 makes them invalidate the session.
     */
    public abstract ObraTixAuth loginTourist(Context appContext, String token, String loginType)
            throws ObraTixExceptionCode, HttpException, IOException;

    /** 用户名+图形验证码注册，返回 uid */
    public abstract String loginWithCaptcha(Context context, String username, String captcha, String password)
            throws ObraTixExceptionCode;

    /** 下单，返回 {cashier_url, order_no, wx_appid} */
    public abstract String[] createPayOrder(Context appContext, String accessToken, String payUid,
                                            String uid, String username, String role,
                                            String outTradeNo, String money,
                                            String gameMoney, String itemName, String itemDesc,
                                            String extensionInfo, String notifyUrl, String orderSign)
            throws ObraTixExceptionCode;

    /**
     * Returns the status as a String, whereas checkStatus returns an int.
     */
    public abstract String queryPayStatus(Context ctx, String uid, String orderNo)
            throws ObraTixExceptionCode, HttpException, IOException;

    public abstract void notifyZone(Context context, String uid, String accessToken, String zoneId,
                                    String zoneName, String serverName, String serverId) throws ObraTixExceptionCode;

    /**
     * Takes an access key and an activation value and returns a new ObraTixAuth.
     */
    public abstract ObraTixAuth activateAccount(Context context, String accessKey, String activation)
            throws ObraTixExceptionCode;

    public abstract ObraTixAuth getMyInfo(Context appContext, String accessToken)
            throws ObraTixExceptionCode, HttpException, IOException;

    /**
     * Takes only a captcha, unlike loginTourist, which renews a session from a token and a login
     * type.
     */
    public abstract ObraTixAuth touristLogin(Context appContext, String captcha) throws ObraTixExceptionCode;

    /**
     * The coupon type is an int whose values this interface does not fix.
     */
    public abstract CouponInfo getCoupon(Context appContext, String uid,
                                         String uname, int type) throws ObraTixExceptionCode;

    public abstract void recordRole(Context ctx, String roleId, String roleName)
            throws ObraTixExceptionCode, HttpException, IOException;

    /**
     * Declares no checked exceptions, and the same holds for loadImage, so callers get no checked
     * signal when a load fails.
     */
    public abstract Bitmap loadAvatar(Context appContext, String thumbAvatar);

    public abstract ObraTixAuth ssoLogin(Context context, String accessToken)
            throws ObraTixExceptionCode, HttpException, IOException;

    public abstract Bitmap loadImage(Context appContext, String url);

    public abstract NoticeInfo getNotice(Context appContext) throws ObraTixExceptionCode;

    public abstract boolean checkCaptchaPassword(Context appContext, String tel,
                                                 String countryId, String captcha, String password)
            throws ObraTixExceptionCode;

    /** 游客升级为正式账号（touristbind） */
    public abstract boolean hasAccount(Context context, String tel, String countryId, String captcha,
                                       String accessToken, String password) throws ObraTixExceptionCode;

    public abstract void bindCoupon(Context context, String uid, String couponId) throws ObraTixExceptionCode;

    /**
     * Declares network failures separately, so callers can retry on HttpException or IOException
     * without inspecting a code.
     */
    public abstract void resetSession(Context appContext) throws ObraTixExceptionCode, HttpException, IOException;

    public abstract void verifyRealName(Context ctx, String uid, String realName, String idCard)
            throws ObraTixExceptionCode;

    public abstract int checkStatus(Context context, String bsOrderId, String paymentId, boolean first)
            throws ObraTixExceptionCode, HttpException, IOException;

    public abstract void fetchAreaList(Context context) throws ObraTixExceptionCode;

    /**
     * Money is an int here, whereas createPayOrder takes it as a String.
     */
    public abstract int checkPayCondition(Context context, int money) throws ObraTixExceptionCode;
}
