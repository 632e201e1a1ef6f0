/*
 * Game-side callback for one request: a result Bundle on success, an ObraTixError on failure or
 * error.
 */
package com.obratix.android.callbacklistener;

import android.os.Bundle;

/**
 * 游戏接收SDK请求结果的回调
 */
public interface CallbackListener {

    void onSuccess(Bundle bundle);

    void onFailed(ObraTixError error);

    void onError(ObraTixError error);
}
