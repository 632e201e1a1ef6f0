/*
 * Checks a captcha and password for the bundle's tel and country id by calling
 * authApi.checkCaptchaPassword in the background. The returned boolean is stored under "result"
 * with code 1. A false answer is therefore still a successful call and reaches onSuccess. Only an
 * ObraTixExceptionCode leads to code 0 and onFailed.
 */
package com.obratix.android.task;

import android.content.Context;
import android.os.Bundle;

import com.obratix.android.DynamicLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.callbacklistener.TaskCallBackListener;

public class CaptchaPasswordCheckTask extends BaseSdkTask {
    public CaptchaPasswordCheckTask(Context context, TaskCallBackListener listener, Bundle bundle) {
        super(context, listener, bundle);
    }

    protected Bundle verifyCaptchaPassword(String... params) {
        String tel = this.bundle.getString("");
        String countryId = this.bundle.getString("country_id");
        String captcha = this.bundle.getString("captcha");
        String password = this.bundle.getString("password");
        try {
            boolean valid = DynamicLoader.authApi.checkCaptchaPassword(this.context, tel, countryId, captcha, password);
            this.bundle.putInt("code", 1);
            this.bundle.putBoolean("result", valid);
        } catch (ObraTixExceptionCode e) {
            setError(e.mCode, e.getErrorMessage());
        }
        return this.bundle;
    }

    protected Object doInBackground(Object[] params) {
        return verifyCaptchaPassword((String[]) params);
    }
}
