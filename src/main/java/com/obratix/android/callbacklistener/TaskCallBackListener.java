/*
 * Listener for background tasks, with start and finish hooks plus success or failure carrying a
 * result Bundle.
 */
package com.obratix.android.callbacklistener;

import android.os.Bundle;

/**
 * 后台任务（task包）的回调，均在UI线程调用
 */
public interface TaskCallBackListener {

    void onStart();

    void onSuccess(Bundle result);

    void onFailed(Bundle result);

    void onFinish();
}
