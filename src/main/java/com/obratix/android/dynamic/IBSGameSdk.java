/*
 * Entry points the game calls on the SDK. Every method returns void, so results come back through
 * the listener given to each call. pay reports by order ID through OrderCallbackListener.
 * setAccountListener registers a standing listener for session loss rather than answering one
 * request, and createRole takes no listener at all.
 */
package com.obratix.android.dynamic;

import com.obratix.android.callbacklistener.AccountCallBackListener;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.OrderCallbackListener;

/**
 * 游戏调用的SDK接口
 */
public interface IBSGameSdk {

    void register(CallbackListener listener);

    void login(CallbackListener listener);

    void logout(CallbackListener listener);

    void pay(int uid, String username, String role, String serverId, int money, int gameMoney,
             String outTradeNo, String itemName, String itemDesc, String extensionInfo,
             String notifyUrl, String orderSign, OrderCallbackListener listener);

    void isRealNameAuth(CallbackListener listener);

    void isLogin(CallbackListener listener);

    void getUserInfo(CallbackListener listener);

    void setAccountListener(AccountCallBackListener listener);

    void createRole(String roleId, String roleName);
}
