/*
 * Renews a logged-in account's session once a minute by calling loginTourist with its stored
 * access token and login type, until an attempt succeeds or the server rejects it. A success
 * copies the nickname and avatars from the returned ObraTixAuth into the user, saves the login,
 * saves the user by uid and stops. A not-logged-in or password error reports the failure, removes
 * the user by uid, logs out, calls notifyAccountInvalid and stops. Network errors and any other
 * code leave the loop running for another minute.
 */
package com.obratix.android.api;

import android.content.Context;

import com.obratix.android.DynamicLoader;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

public class TokenRefreshTask extends UserSyncThread {

    public TokenRefreshTask(Context ctx, UserParcelable accountUser) {
        super(ctx, accountUser);
    }

    @Override
    public void run() {
        int renewCount = 0;
        while (running) {
            try {
                // Each attempt, the first included, comes one minute after the previous one; an
                // interrupt cuts the wait short and goes straight to the running check.
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                LogUtils.printExceptionStackTrace(e);
            }
            if (!running) {
                return;
            }
            try {
                ObraTixAuth authRes = DynamicLoader.authApi.loginTourist(context, userParcelable.access_token, loginType);
                // The profile fields are copied before the two saves, so both saves receive the
                // refreshed nickname and avatars.
                userParcelable.nickname = authRes.mUName;
                userParcelable.avatar = authRes.mAvatar;
                userParcelable.s_avatar = authRes.mBig_Avatar;
                saveUserLogin(userParcelable, authRes);
                userSessionStore.saveAuthUserByUid(userParcelable, authRes);
                running = false;
                break;
            } catch (ObraTixExceptionCode e) {
                LogUtils.printExceptionStackTrace(e);
                // Other codes fall through, so the renewal is tried again every minute with no
                // limit.
                if (e.mCode == ObraTixExceptionCode.E_ACCOUNT_IS_NOT_LOGIN
                        || e.mCode == ObraTixExceptionCode.E_PASSWORD_ERROR) {
                    collectApi = new CollectApi(context,
                            com.obratix.android.model.SdkConfig.EVENT_LOG,
                            com.obratix.android.model.SdkConfig.appId,
                            com.obratix.android.model.SdkConfig.COLLECT_API_LOGIN_KEY,
                            "",
                            com.obratix.android.model.SdkConfig.COLLECT_API_RENEW_SESSION_KEY,
                            com.obratix.android.model.SdkConfig.serverId,
                            com.obratix.android.model.SdkConfig.channel,
                            com.obratix.android.model.SdkConfig.sdkVersion
                    );
                    collectApi.reportLogin(1, userParcelable.username, e.mCode);

                    // String.valueOf turns the uid into the text key that this store lookup takes.
                    userSessionStore.removeUserByUid(String.valueOf(userParcelable.uid), userParcelable);
                    DynamicLoader.utils.loginoutUser(context);
                    notifyAccountInvalid();
                    running = false;
                }
            } catch (HttpException e) {
                LogUtils.printExceptionStackTrace(e);
            } catch (IOException e) {
                LogUtils.printExceptionStackTrace(e);
            }
            renewCount++;
        }
    }

}
