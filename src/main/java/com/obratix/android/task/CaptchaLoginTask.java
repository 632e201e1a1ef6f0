/*
 * Logs in with the username, captcha and password from the bundle by calling
 * authApi.loginWithCaptcha in the background. On success the bundle gets code 1 and the returned
 * string under "result". An ObraTixExceptionCode instead sets code 0 with its code and message; no
 * other exception type is caught here.
 */
package com.obratix.android.task;

import android.content.Context;
import android.os.Bundle;

import com.obratix.android.DynamicLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.callbacklistener.TaskCallBackListener;

public class CaptchaLoginTask extends BaseSdkTask {
    public CaptchaLoginTask(Context context, TaskCallBackListener listener, Bundle bundle) {
        super(context, listener, bundle);
    }

    protected Bundle loginWithCaptcha(String... params) {
        String username = this.bundle.getString("username");
        String captcha = this.bundle.getString("captcha");
        String password = this.bundle.getString("password");
        try {
            String result = DynamicLoader.authApi.loginWithCaptcha(this.context, username, captcha, password);
            this.bundle.putInt("code", 1);
            this.bundle.putString("result", result);
        } catch (ObraTixExceptionCode e) {
            setError(e.mCode, e.getErrorMessage());
        }
        return this.bundle;
    }

    protected Object doInBackground(Object[] params) {
        return loginWithCaptcha((String[]) params);
    }
}
