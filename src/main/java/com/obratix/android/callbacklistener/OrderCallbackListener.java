/*
 * Payment result callback; each method receives the game's order ID, and success also receives the
 * trade number.
 */
package com.obratix.android.callbacklistener;

/**
 * 游戏接收支付结果的回调
 */
public interface OrderCallbackListener {

    void onSuccess(String cpOrderId, String bsTradeNo);

    void onFailed(String cpOrderId, ObraTixError error);

    void onError(String cpOrderId, ObraTixError error);
}
