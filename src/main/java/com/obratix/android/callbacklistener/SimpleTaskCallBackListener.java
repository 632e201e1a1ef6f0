/*
 * Subclasses only supply onSuccess, and the one context passed in is used for both the dialog and
 * the toast. DialogUtils keeps a single shared progress dialog. A second task that starts
 * therefore closes the first task's dialog, and either task's onFinish closes whichever dialog is
 * showing.
 */
package com.obratix.android.callbacklistener;

import android.content.Context;
import android.os.Bundle;

import com.obratix.android.utils.DialogUtils;
import com.obratix.android.utils.ToastUtils;

/**
 * 默认的任务回调：开始时显示进度框，结束时关闭，失败时提示服务器返回的信息
 */
public abstract class SimpleTaskCallBackListener implements TaskCallBackListener {

    protected Context context;

    public SimpleTaskCallBackListener(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        DialogUtils.showProgressDialog(context, null, "数据发送中，请稍候...", true, false);
    }

    @Override
    public void onFailed(Bundle result) {
        ToastUtils.showShort(context, result.getString("message"));
    }

    @Override
    public void onFinish() {
        DialogUtils.dismissProgressDialog();
    }
}
