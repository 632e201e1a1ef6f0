/*
 * Resets a password in the background using the bundle's tel, country id, captcha and the new
 * password under "reset_pwd", via authApi.resetPassword. The call returns nothing, so success
 * writes code 1 and a constant true under "result". An ObraTixExceptionCode writes code 0 with its
 * code and message instead.
 */
package com.obratix.android.task;

import android.content.Context;
import android.os.Bundle;

import com.obratix.android.DynamicLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.callbacklistener.TaskCallBackListener;

public class ResetPasswordTask extends BaseSdkTask {
    public ResetPasswordTask(Context context, TaskCallBackListener listener, Bundle bundle) {
        super(context, listener, bundle);
    }

    protected Bundle resetPassword(String... params) {
        String tel = this.bundle.getString("");
        String captcha = this.bundle.getString("captcha");
        String countryId = this.bundle.getString("country_id");
        String newPassword = this.bundle.getString("reset_pwd");
        try {
            DynamicLoader.authApi.resetPassword(this.context, tel, countryId, captcha, newPassword);
            this.bundle.putInt("code", 1);
            this.bundle.putBoolean("result", true);
        } catch (ObraTixExceptionCode e) {
            setError(e.mCode, e.getErrorMessage());
        }
        return this.bundle;
    }

    protected Object doInBackground(Object[] params) {
        return resetPassword((String[]) params);
    }
}
