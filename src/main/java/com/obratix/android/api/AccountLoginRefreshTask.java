/*
 * Keeps trying, once a minute, to re-authenticate a saved account until one attempt succeeds or
 * the server rejects the account. Each attempt sends the stored username and password plus the
 * uid, access key and login type. A success updates the user from the returned ObraTixAuth, saves
 * both through the session store and ends the loop. A not-logged-in or password error reports a
 * failed login, drops the user by name, logs out, calls notifyAccountInvalid and stops. Network
 * errors and other error codes wait for the next minute.
 */
package com.obratix.android.api;

import android.content.Context;

import com.obratix.android.DynamicLoader;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

public class AccountLoginRefreshTask extends UserSyncThread {

    /**
     * Passed unchanged, together with uid, to authenticateWithCode on every attempt.
     */
    String accessKey = null;
    String uid = null;

    public AccountLoginRefreshTask(Context ctx, UserParcelable accountUser,
                                   String uid, String accessKey) {
        super(ctx, accountUser);
        this.uid = uid;
        this.accessKey = accessKey;
    }

    @Override
    public void run() {
        int renewCount = 0;
        while (running) {
            try {
                // Sleeping before the first attempt means the first refresh happens one minute
                // after the thread starts; an interrupt only cuts the wait short.
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                LogUtils.printExceptionStackTrace(e);
            }
            // Rechecked after the sleep so that clearing running while the thread waits stops it
            // without another network call.
            if (!running) {
                return;
            }
            try {
                ObraTixAuth authRes = DynamicLoader.authApi.authenticateWithCode(context,
                        userParcelable.username,
                        userParcelable.password, uid, accessKey, loginType);
                // The user object is updated from authRes before it is saved together with
                // authRes.
                updateUser(userParcelable, authRes);
                userSessionStore.saveAuthUser(userParcelable, authRes);

                running = false;
                break;
            } catch (ObraTixExceptionCode e) {
                LogUtils.printExceptionStackTrace(e);
                // Any other code falls through to the next iteration, so the refresh is tried
                // again every minute with no limit.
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
                    userSessionStore.removeUserByName(userParcelable.username, userParcelable);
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
