/*
 * Login-state and input-format helpers behind an interface. Account users and tourists get
 * parallel methods for boolean checks, status codes, logout and real-name queries, and loginout
 * also has a form with no user kind in its name. The tourist logged-in check either reads stored
 * state through a Context or judges a TouristUserParceable passed in directly.
 */
package com.obratix.android.dynamic;

import android.content.Context;

import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UserParcelable;

/**
 * 登录态、格式校验等工具，可由插件DExt.jar替换
 */
public interface IUtils {

    boolean isConnectingToInternet(Context context);

    boolean checkIsLogined(Context context);

    boolean checkIsTouristLogined(Context context);

    boolean checkIsTouristLogined(TouristUserParceable touristUser);

    /** 账号用户的登录态，返回 SdkUtils.STATUS_* */
    int checkLoginedStatus(Context context);

    /** 游客的登录态，返回 SdkUtils.STATUS_* */
    int checkTouristLoginedStatus(Context context);

    void loginoutUser(Context context);

    void loginoutTourist(Context context);

    void loginout(Context context);

    boolean isRealNameAuth(Context context);

    boolean isTourRealNameAuth(Context context);

    UserParcelable getUserParcelable(Context context);

    boolean checkPassword(String password);

    boolean checkAccount4Bili(String account);

    boolean checkAccountQQ(String account);

    boolean checkPhone(String phone);

    int dip2px(Context context, float dip);
}
