/*
 * Activates an account in the background. It reads "access_token" and "activation" from the task
 * bundle and calls authApi.activateAccount. On success it writes code 1 and the returned
 * ObraTixAuth under "auth" into the same bundle; on an ObraTixExceptionCode it records the error
 * through setError. BaseSdkTask then dispatches the bundle to the listener.
 */
package com.obratix.android.task;

import android.content.Context;
import android.os.Bundle;

import com.obratix.android.DynamicLoader;
import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.callbacklistener.TaskCallBackListener;
import com.obratix.android.utils.LogUtils;

public class ActivateAuthTask extends BaseSdkTask {
    public ActivateAuthTask(Context context, TaskCallBackListener listener, Bundle bundle) {
        super(context, listener, bundle);
    }

    protected Bundle activateAuth(String... params) {
        String accessKey = this.bundle.getString("access_token");
        String activation = this.bundle.getString("activation");
        try {
            ObraTixAuth result = DynamicLoader.authApi.activateAccount(this.context, accessKey, activation);
            this.bundle.putInt("code", 1);
            this.bundle.putParcelable("auth", result);
        } catch (ObraTixExceptionCode e) {
            LogUtils.printExceptionStackTrace(e);
            int code = e.mCode;
            // Prefixing with "" turns a null error message into the text "null" instead of storing
            // null.
            setError(code, "" + e.getErrorMessage());
        }
        return this.bundle;
    }

    protected Object doInBackground(Object[] params) {
        return activateAuth((String[]) params);
    }
}
