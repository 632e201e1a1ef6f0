/*
 * Callback that reports only whether SDK initialization succeeded or failed.
 */
package com.obratix.android.callbacklistener;

/**
 * SDK初始化结果的回调
 */
public interface InitCallbackListener {

    void onSuccess();

    void onFailed();
}
