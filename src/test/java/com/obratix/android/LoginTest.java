package com.obratix.android;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.activity.NoticeActivity;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.utils.ResourceIds;

import org.junit.Test;

public class LoginTest extends SdkTestBase {

    protected CallbackListener listener() {
        return new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                calls.add("success:" + bundle.getString("uid") + ":" + bundle.getString("nickname") + ":" + bundle.getString("access_token"));
            }

            @Override
            public void onFailed(ObraTixError error) {
                calls.add("failed:" + error.getErrorCode());
            }

            @Override
            public void onError(ObraTixError error) {
                calls.add("error:" + error.getErrorCode());
            }
        };
    }

    @Test
    public void passwordLoginHandsTheUserToTheGame() {
        int uid = server.addUser("player1", "secret12");
        ObraTix sdk = initialize();

        sdk.login(listener());
        nextScreen(NoticeActivity.class);
        Login_RegActivity form = nextScreen(Login_RegActivity.class);
        type(form, ResourceIds.IdRes.obratixEditUsernameLogin, "player1");
        type(form, ResourceIds.IdRes.obratixEditPasswordLogin, "secret12");
        awaitCallerWaiting();
        click(form, ResourceIds.IdRes.obratixButtonLogin);

        String call = awaitCall("success:");
        assertEquals(String.valueOf(uid), call.split(":")[1]);
    }
}
