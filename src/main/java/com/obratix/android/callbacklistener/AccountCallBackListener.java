/*
 * Callback the game implements to learn that the SDK login session has become invalid.
 */
package com.obratix.android.callbacklistener;

/**
 * 登录态失效时的回调
 */
public interface AccountCallBackListener {

    void onAccountInvalid();
}
