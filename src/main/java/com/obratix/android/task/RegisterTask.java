/*
 * Registers an account from the bundle's tel, country id, nickname, captcha and password by
 * calling authApi.register in the background. The returned string is stored under "request", not
 * "result", so listeners must read that key. An ObraTixExceptionCode instead sets code 0 with its
 * code and message.
 */
package com.obratix.android.task;

import android.content.Context;
import android.os.Bundle;

import com.obratix.android.DynamicLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.callbacklistener.TaskCallBackListener;

public class RegisterTask extends BaseSdkTask {
    public RegisterTask(Context context, TaskCallBackListener listener, Bundle bundle) {
        super(context, listener, bundle);
    }

    protected Bundle register(String... params) {
        String tel = this.bundle.getString("");
        String countryId = this.bundle.getString("country_id");
        String nickname = this.bundle.getString("nickname");
        String captcha = this.bundle.getString("captcha");
        String password = this.bundle.getString("password");
        try {
            String result = DynamicLoader.authApi.register(this.context, tel, countryId, nickname, captcha, password);
            this.bundle.putInt("code", 1);
            this.bundle.putString("request", result);
        } catch (ObraTixExceptionCode e) {
            setError(e.mCode, e.getErrorMessage());
        }
        return this.bundle;
    }

    protected Object doInBackground(Object[] params) {
        return register((String[]) params);
    }
}
