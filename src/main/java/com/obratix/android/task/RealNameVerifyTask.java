/*
 * Submits the uid, real name and id card number from the bundle to authApi.verifyRealName in the
 * background. Success only sets code 1, with no result value. An ObraTixExceptionCode sets code 0
 * with its code and message, and a null message becomes the text "null" through the "" prefix.
 */
package com.obratix.android.task;

import android.content.Context;
import android.os.Bundle;

import com.obratix.android.DynamicLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.callbacklistener.TaskCallBackListener;
import com.obratix.android.utils.LogUtils;

public class RealNameVerifyTask extends BaseSdkTask {
    public RealNameVerifyTask(Context context, TaskCallBackListener listener, Bundle bundle) {
        super(context, listener, bundle);
    }

    protected Bundle verifyRealName(String... params) {
        String uid = this.bundle.getString("uid");
        String realName = this.bundle.getString("real_name");
        String idCard = this.bundle.getString("id_card");
        try {
            DynamicLoader.authApi.verifyRealName(this.context, uid, realName, idCard);
            this.bundle.putInt("code", 1);
        } catch (ObraTixExceptionCode e) {
            LogUtils.printExceptionStackTrace(e);
            int code = e.mCode;
            setError(code, "" + e.getErrorMessage());
        }
        return this.bundle;
    }

    protected Object doInBackground(Object[] params) {
        return verifyRealName((String[]) params);
    }
}
