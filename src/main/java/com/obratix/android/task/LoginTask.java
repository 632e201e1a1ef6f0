/*
 * Logs in with the username, password, uid and access key from the bundle. On success the bundle
 * carries code 1 and an ObraTixAuth under "auth". When the server rejects the call with the
 * flow-limit or fuse code, or the request fails at the HTTP or IO level, the task can instead
 * succeed from the UserinfoCacheStore username map if a cached entry's password equals the given
 * one. For the HTTP and IO case, it also restarts the background threads so an
 * AccountLoginRefreshTask can retry the real login.
 */
package com.obratix.android.task;

import android.content.Context;
import android.os.Bundle;

import com.obratix.android.DynamicLoader;
import com.obratix.android.api.AccountLoginRefreshTask;
import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.callbacklistener.TaskCallBackListener;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.model.UserinfoCache;
import com.obratix.android.model.UserinfoCacheStore;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

public class LoginTask extends BaseSdkTask {
    public LoginTask(Context context, TaskCallBackListener listener, Bundle bundle) {
        super(context, listener, bundle);
    }

    protected Bundle login(String... params) {
        String username = this.bundle.getString("username");
        String password = this.bundle.getString("");
        String uid = this.bundle.getString("uid");
        String accessKey = this.bundle.getString("access_key");
        try {
            ObraTixAuth result = DynamicLoader.authApi.login(this.context, username, password, uid, accessKey);
            this.bundle.putInt("code", 1);
            this.bundle.putParcelable("auth", result);
        } catch (ObraTixExceptionCode e) {
            LogUtils.printExceptionStackTrace(e);
            int code = e.mCode;
            // When the server limits or cuts off requests, fall back to the locally cached account
            if (code == ObraTixExceptionCode.E_CODE_LIMIT_FLOW || code == ObraTixExceptionCode.E_CODE_FUSE) {
                UserinfoCache mUserinfoCache = new UserinfoCacheStore(this.context).getUserinfoCache();
                // The cache is looked up by the bundle's username. For example, a cached "alice"
                // with password "p1" and input "p1" succeeds; input "p2" falls through to setError
                // with the server's code as e_code.
                if (mUserinfoCache.mUserinfoList.size() > 0) {
                    UserParcelable userParcelable = (UserParcelable) mUserinfoCache.mUserinfoList.get(username);
                    if (userParcelable != null && userParcelable.password.equals(password)) {
                        // The returned auth is built from the cached user, so listeners cannot
                        // tell it apart from a server login by code alone.
                        ObraTixAuth auth = ObraTixAuth.mergeMyUserinfoCacheWithUser(userParcelable);
                        this.bundle.putInt("code", 1);
                        this.bundle.putParcelable("auth", auth);
                        return this.bundle;
                    }
                }
            }
            // Reached for every other server error, and for limit or fuse errors that found no
            // matching cached user.
            setError(code, e.getErrorMessage());
        } catch (HttpException | IOException e) {
            // Network failure: log in from the cache and retry the real login in the background
            UserinfoCache mUserinfoCache = new UserinfoCacheStore(this.context).getUserinfoCache();
            if (mUserinfoCache.mUserinfoList.size() > 0) {
                UserParcelable userParcelable = (UserParcelable) mUserinfoCache.mUserinfoList.get(username);
                if (userParcelable != null && userParcelable.password.equals(password)) {
                    // Any running heartbeat, polling or relogin thread is cancelled before the new
                    // relogin thread takes the slot.
                    BackgroundThreads.stopAll();
                    BackgroundThreads.reloginThread = new AccountLoginRefreshTask(this.context, userParcelable, uid, accessKey);
                    BackgroundThreads.reloginThread.start();
                    ObraTixAuth auth = ObraTixAuth.mergeMyUserinfoCacheWithUser(userParcelable);
                    this.bundle.putInt("code", 1);
                    this.bundle.putParcelable("auth", auth);
                    return this.bundle;
                }
            }
            LogUtils.printExceptionStackTrace(e);
            // A network failure with no usable cache entry is reported with e_code 1 and an empty
            // message, not the exception text.
            setError(1, "");
        }
        return this.bundle;
    }

    protected Object doInBackground(Object[] params) {
        return login((String[]) params);
    }
}
