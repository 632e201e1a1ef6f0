package com.obratix.android.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.obratix.android.model.CouponInfo;
import com.obratix.android.model.NoticeInfo;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Backend operations reached through DynamicLoader.authApi. The shown callers depend on init,
 * resetSession, authenticateWithCode, loginTourist and checkStatus.
 */
public interface SdkApi {
    /**
     * Called by ActivateRetryThread up to five times. Each exception type it throws counts as one
     * failed attempt.
     */
    public abstract void init(Context appContext) throws ObraTixExceptionCode, HttpException, IOException;

    public abstract void saveAccount(Context appContext, String username);

    public abstract ObraTixAuth authenticateAccount(Context appContext, String accountToken,
                                                      String password, String deviceId,
                                                      String systemModel) throws ObraTixExceptionCode;

    /**
     * Account refresh passes the username and password, then the client id, client secret and
     * login type, in the positions shown here.
     */
    public abstract ObraTixAuth authenticateWithCode(Context appContext, String accountToken,
                                                       String password, String deviceId,
                                                       String systemModel, String androidId)
            throws ObraTixExceptionCode, HttpException, IOException;

    public abstract ObraTixAuth getAccountAuth(Context appContext, String username);

    public abstract void clearSession(Context appContext);

    public abstract void storeUserInfo(Context appContext, String uname, String accessToken,
                                       String avatar, String bigAvatar);

    public abstract String signRequest(Context appContext, String bsGameId,
                                       String userId, String roleId, String roleLevel, String money);

    /**
     * Token and tourist refresh pass an access token and a login type. ObraTixExceptionCode with
     * code -101 or 500002 makes them invalidate the session.
     */
    public abstract ObraTixAuth loginTourist(Context appContext, String token, String phone)
            throws ObraTixExceptionCode, HttpException, IOException;

    public abstract String readSetting(Context context, String raw, String aRaw, String bRaw);

    public abstract String[] buildParams(Context appContext, String bsGameId, String userId,
                                         String roleId, String roleLevel, String roleName,
                                         String money, String orderId,
                                         String time, String serverId, String description,
                                         String ext, String notifyUrl, String check);

    public abstract String readValue(Context ctx, String key, String sign);

    public abstract void saveParams(Context context, String ks, String key, String userId, String t, String sign, String channel);

    public abstract ObraTixAuth findAuth(Context context, String uid, String accessToken);

    public abstract ObraTixAuth getUserAuth(Context appContext, String uid);

    public abstract ObraTixAuth getSavedAuth(Context appContext, String uname);

    public abstract CouponInfo queryOrder(Context appContext, String orderId,
                                          String gameId, int orderType);

    public abstract void clearValue(Context ctx, String key, String sign);

    public abstract Bitmap loadAvatar(Context appContext, String thumbAvatar);

    public abstract ObraTixAuth findAuthByName(Context context, String uname);

    public abstract Bitmap loadImage(Context appContext, String url);

    public abstract NoticeInfo getConfig(Context appContext);

    public abstract boolean checkOrder(Context appContext, String userid,
                                       String serverid, String outOrderId, String payType);

    public abstract boolean hasAccount(Context context, String clientId, String clientSecret, String deviceId, String androidId, String simOperator);

    public abstract void removeValue(Context context, String accUseInterval, String ac);

    /**
     * CollectApiManager saves its activation flag only when this returns normally.
     */
    public abstract void resetSession(Context appContext) throws ObraTixExceptionCode, HttpException, IOException;

    public abstract void storeValue(Context ctx, String key, String data, String sign);

    /**
     * PaypalOrderQueue stops retrying an order when this returns 1 or 2. Any other value keeps the
     * order queued.
     */
    public abstract int checkStatus(Context context, String bsOrderId, String paymentId, boolean res);

    public abstract void flushCache(Context context);

    public abstract int getSetting(Context context, int key);
}
