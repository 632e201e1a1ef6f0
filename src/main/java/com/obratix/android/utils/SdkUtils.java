/*
 * Implements the IUtils login and format checks over the user and tourist caches, plus static
 * helpers for the app context, the local IP and root detection. Login state for both kinds of user
 * is derived the same way: tokenStatus compares the current server time with the stored expire_in
 * and long_expire_in and returns one of the three STATUS values. Logging out a user blanks the
 * token and expiry fields in the cached record, while logging out a tourist clears the whole
 * tourist record. init must run first, or getAppContext returns null.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.obratix.android.api.SdkConfig;
import com.obratix.android.dynamic.IUtils;
import com.obratix.android.model.TouristCache;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UserCache;
import com.obratix.android.model.UserParcelable;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * IUtils的默认实现（登录态、格式校验），以及SDK全局的上下文和设备工具
 */
public class SdkUtils implements IUtils {

    /** 授权码在有效期内（expire_in之前） */
    public static final int STATUS_VALID = 0;
    /** 已过expire_in（服务器有效期的2/3），但未过long_expire_in，可以刷新 */
    public static final int STATUS_REFRESHABLE = 1;
    /** 已过long_expire_in，或没有授权码 */
    public static final int STATUS_EXPIRED = 2;

    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,16}$");
    private static final Pattern ACCOUNT = Pattern.compile("^[A-Za-z0-9_\\u4e00-\\u9fa5]{4,16}$");
    private static final Pattern ACCOUNT_QQ = Pattern.compile("^\\d{9,11}$");
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    /**
     * Set only by init, and null until then.
     */
    private static Context appContext;

    /**
     * 保存应用上下文，须在DynamicLoader.init之前调用
     */
    public static void init(Context context) {
        // Storing the application context rather than the one passed in avoids keeping an Activity
        // alive.
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * @return 第一个非回环的IPv4地址，没有时返回空串
     */
    public static String getLocalIp() {
        try {
            // Interfaces and addresses are visited in the order the system lists them, and IPv6
            // addresses are skipped. Any exception yields the empty string.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return "";
    }

    /**
     * @return "1"表示设备已root（存在su或系统为test-keys），否则"0"
     */
    public static String isRooted() {
        // Build tags that contain test-keys return "1" before any file is checked.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return "1";
        }
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};
        for (String path : paths) {
            // Only existence is tested, and the first path found returns "1".
            if (new File(path).exists()) {
                return "1";
            }
        }
        return "0";
    }

    /**
     * 按授权码和两个过期时间（服务器时间，毫秒）判断登录态
     */
    private static int tokenStatus(String accessToken, long expireIn, long longExpireIn) {
        // An empty or null token counts as expired, whatever times are stored.
        if (TextUtils.isEmpty(accessToken)) {
            return STATUS_EXPIRED;
        }
        long now = SdkConfig.getCurrentServerTime();
        // Worked example with expireIn 1000 and longExpireIn 3000: now 999 is VALID, 1000 and 2999
        // are REFRESHABLE, and 3000 is EXPIRED. If longExpireIn is not above expireIn, REFRESHABLE
        // is never returned.
        if (now < expireIn) {
            return STATUS_VALID;
        }
        if (now < longExpireIn) {
            return STATUS_REFRESHABLE;
        }
        return STATUS_EXPIRED;
    }

    @Override
    public boolean isConnectingToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        return info != null && info.isConnected();
    }

    @Override
    public boolean checkIsLogined(Context context) {
        // Only the token's presence is tested, not its expiry. Use checkLoginedStatus to tell a
        // valid session from a refreshable or expired one.
        return !TextUtils.isEmpty(new UserCache(context).getUser().access_token);
    }

    @Override
    public boolean checkIsTouristLogined(Context context) {
        return checkIsTouristLogined(new TouristCache(context).getTouristUser());
    }

    @Override
    public boolean checkIsTouristLogined(TouristUserParceable touristUser) {
        // Both the is_login flag and a non-empty token are required.
        return touristUser != null && touristUser.is_login && !TextUtils.isEmpty(touristUser.access_token);
    }

    @Override
    public int checkLoginedStatus(Context context) {
        UserParcelable user = new UserCache(context).getUser();
        return tokenStatus(user.access_token, user.expire_in, user.long_expire_in);
    }

    @Override
    public int checkTouristLoginedStatus(Context context) {
        TouristUserParceable user = new TouristCache(context).getTouristUser();
        return tokenStatus(user.access_token, user.expire_in, user.long_expire_in);
    }

    /**
     * 注销账号用户：清除授权码和过期时间，保留用户名和密码供登录界面回填
     */
    @Override
    public void loginoutUser(Context context) {
        UserCache cache = new UserCache(context);
        UserParcelable user = cache.getUser();
        // Clearing the token alone already makes checkIsLogined false and makes tokenStatus return
        // EXPIRED. The refresh token and both times are cleared as well.
        user.access_token = null;
        user.refresh_token = null;
        user.expire_in = 0;
        user.long_expire_in = 0;
        cache.saveUser(user);
    }

    @Override
    public void loginoutTourist(Context context) {
        // Unlike loginoutUser, this clears the whole tourist record.
        new TouristCache(context).clearTouristUser();
    }

    /**
     * 注销全部（账号用户和游客）
     */
    @Override
    public void loginout(Context context) {
        loginoutUser(context);
        loginoutTourist(context);
    }

    @Override
    public boolean isRealNameAuth(Context context) {
        // Any value other than 1 counts as not verified.
        return new UserCache(context).getUser().realname_verified == 1;
    }

    @Override
    public boolean isTourRealNameAuth(Context context) {
        return new TouristCache(context).getTouristUser().realname_verified == 1;
    }

    /**
     * 由外部（插件的共享账号存储）交给SDK缓存的用户。默认实现没有外部来源，账号只保存在UserCache中，
     * 故返回null；SdkConfig.cacheUserParcel据此不改动已缓存的用户。
     */
    @Override
    public UserParcelable getUserParcelable(Context context) {
        return null;
    }

    /** 密码：6-16位非空白字符 */
    @Override
    public boolean checkPassword(String password) {
        // Null is rejected before matching, and whitespace anywhere in the password makes it fail.
        return password != null && PASSWORD.matcher(password).matches();
    }

    /** 用户名：4-16位字母、数字、下划线或汉字 */
    @Override
    public boolean checkAccount4Bili(String account) {
        return account != null && ACCOUNT.matcher(account).matches();
    }

    /** 9-11位纯数字（QQ号式用户名） */
    @Override
    public boolean checkAccountQQ(String account) {
        return account != null && ACCOUNT_QQ.matcher(account).matches();
    }

    /** 中国大陆手机号：1开头的11位数字 */
    @Override
    public boolean checkPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    @Override
    public int dip2px(Context context, float dip) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 3 dp at
        // density 1.5 is 4.5, and adding 0.5 gives 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
