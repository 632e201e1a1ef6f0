/*
 * Binds the coupon of a previously obtained ObraTixAuth to its account. It reads the "auth"
 * parcelable from the bundle and passes its mMid and coupon id to authApi.bindCoupon in the
 * background, then sets code 1 on success or records the error.
 */
package com.obratix.android.task;

import android.content.Context;
import android.os.Bundle;

import com.obratix.android.DynamicLoader;
import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.callbacklistener.TaskCallBackListener;
import com.obratix.android.utils.LogUtils;

public class CouponBindTask extends BaseSdkTask {
    public CouponBindTask(Context context, TaskCallBackListener listener, Bundle bundle) {
        super(context, listener, bundle);
    }

    protected Bundle bindCoupon(String... params) {
        ObraTixAuth auth = (ObraTixAuth) this.bundle.getParcelable("auth");
        // With no "auth" entry the task returns null instead of the bundle, and the API is never
        // called.
        if (auth == null) {
            return null;
        }
        try {
            DynamicLoader.authApi.bindCoupon(this.context, auth.mMid, auth.mCoupon.getCouponId());
            this.bundle.putInt("code", 1);
        } catch (ObraTixExceptionCode e) {
            LogUtils.printExceptionStackTrace(e);
            int code = e.mCode;
            setError(code, "" + e.getErrorMessage());
        }
        return this.bundle;
    }

    protected Object doInBackground(Object[] params) {
        return bindCoupon((String[]) params);
    }
}
