/*
 * Renews a tourist session once a minute from the tourist's access token and login type until the
 * server accepts or rejects it. On success it clears running, copies the nickname and avatars from
 * the returned ObraTixAuth and saves the tourist login. On a not-logged-in or password error it
 * reports the failure under the tourist's nickname, logs the tourist out, calls
 * notifyAccountInvalid and stops. Unlike the account tasks, it removes no entry from a user store.
 * Network errors and other codes wait for the next minute.
 */
package com.obratix.android.api;

import android.content.Context;

import com.obratix.android.DynamicLoader;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

public class TouristLoginRefreshTask extends UserSyncThread {

    public TouristLoginRefreshTask(Context ctx, TouristUserParceable touristUser) {
        super(ctx, touristUser);
    }

    @Override
    public void run() {
        int renewCount = 0;
        while (running) {
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                LogUtils.printExceptionStackTrace(e);
            }
            // Rechecked after the sleep so that a stop request made during the wait ends the
            // thread without another network call.
            if (!running) {
                return;
            }
            try {
                ObraTixAuth authRes = DynamicLoader.authApi.loginTourist(context, touristUser.access_token, loginType);
                // Clearing running here ends the loop after this attempt, even though the field
                // copy and save still follow.
                running = false;
                touristUser.nickname = authRes.mUName;
                touristUser.avatar = authRes.mAvatar;
                touristUser.s_avatar = authRes.mBig_Avatar;
                saveTouristLogin(touristUser, authRes);
                break;
            } catch (ObraTixExceptionCode e) {
                LogUtils.printExceptionStackTrace(e);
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
                    // Reports under the nickname, the only name field this task reads from the
                    // tourist.
                    collectApi.reportLogin(1, touristUser.nickname, e.mCode);
                    DynamicLoader.utils.loginoutTourist(context);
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
