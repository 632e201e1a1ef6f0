/*
 * Fetches the area list through authApi.fetchAreaList in the background. The list is not put into
 * the bundle; success only sets code 1. Failure messages are prefixed with a fixed Chinese text
 * saying the area fetch failed.
 */
package com.obratix.android.task;

import android.content.Context;
import android.os.Bundle;

import com.obratix.android.DynamicLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.callbacklistener.TaskCallBackListener;

public class GetAreaTask extends BaseSdkTask {
    public GetAreaTask(Context context, TaskCallBackListener listener, Bundle bundle) {
        super(context, listener, bundle);
    }

    protected Bundle fetchRegion(String... params) {
        try {
            DynamicLoader.authApi.fetchAreaList(this.context);
            this.bundle.putInt("code", 1);
        } catch (ObraTixExceptionCode e) {
            int code = e.mCode;
            setError(code, "获取地区失败:" + e.getErrorMessage());
        }
        return this.bundle;
    }

    protected Object doInBackground(Object[] params) {
        return fetchRegion((String[]) params);
    }
}
