/*
 * Base for one-shot AsyncTasks that use a single Bundle for both input and output. Subclasses read
 * arguments from the bundle, write "code" 1 on success or call setError, and return the bundle.
 * onPostExecute routes it to the listener's onSuccess or onFailed and then calls onFinish. onStart
 * fires before the background work begins. Every callback is skipped when the listener is null.
 */
package com.obratix.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.obratix.android.callbacklistener.TaskCallBackListener;
import com.obratix.android.utils.ToastUtils;

public abstract class BaseSdkTask extends AsyncTask {
    protected Bundle bundle;
    protected Context context;
    protected TaskCallBackListener listener;

    public BaseSdkTask(Context context, TaskCallBackListener listener, Bundle bundle) {
        this.context = context;
        this.listener = listener;
        this.bundle = bundle;
    }

    protected void onPreExecute() {
        if (this.listener != null) {
            this.listener.onStart();
        }
    }

    /**
     * Only the first string is shown, so a non-null params must hold at least one element.
     */
    protected void showToast(String... params) {
        if (params != null) {
            ToastUtils.showLong(this.context, params[0]);
        }
    }

    protected void dispatchResult(Bundle bundle) {
        // A missing "code" reads as 0 and counts as failure. Any value other than 0 or 1 reaches
        // neither callback, but onFinish still runs.
        switch (bundle.getInt("code")) {
            case 0:
                if (this.listener != null) {
                    this.listener.onFailed(bundle);
                    break;
                }
                break;
            case 1:
                if (this.listener != null) {
                    this.listener.onSuccess(bundle);
                    break;
                }
                break;
        }
        if (this.listener != null) {
            this.listener.onFinish();
        }
    }

    /**
     * Marks the bundle as failed with code 0, storing the numeric cause under e_code and the text
     * under message. Earlier values under these keys are overwritten.
     */
    public void setError(int errorCode, String message) {
        this.bundle.putInt("code", 0);
        this.bundle.putInt("e_code", errorCode);
        this.bundle.putString("message", message);
    }

    /**
     * Progress values are cast to String[] for a long toast, so publishProgress must be given
     * strings.
     */
    protected void onProgressUpdate(Object[] values) {
        showToast((String[]) values);
    }

    protected void onPostExecute(Object result) {
        dispatchResult((Bundle) result);
    }
}
