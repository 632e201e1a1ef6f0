package com.obratix.android;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.obratix.android.activity.LicenseAgreementActivity;
import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.activity.NoticeActivity;
import com.obratix.android.activity.TouristActivity;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.model.TouristCache;
import com.obratix.android.utils.ResourceIds.IdRes;

import org.junit.Test;

public class GuestTest extends SdkTestBase {

    private CallbackListener listener() {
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

    /** ObraTix.login up to the login form */
    private Login_RegActivity openLogin(ObraTix sdk) {
        sdk.login(listener());
        nextScreen(NoticeActivity.class);
        return nextScreen(Login_RegActivity.class);
    }

    /** A fresh guest from the login form's guest link; returns its uid */
    private String guestLogin(ObraTix sdk) {
        Login_RegActivity form = openLogin(sdk);
        awaitCallerWaiting();
        click(form, IdRes.obratixTextviewLoginToursitLogin);
        return awaitCall("success:").split(":")[1];
    }

    /** The game starts again: a new ObraTix over the same app data */
    private ObraTix restart() throws Exception {
        setStatic(ObraTix.class, "instance", null);
        return initialize();
    }

    /** Hands the result of the screen started for result (the licence) back to its caller */
    private void answer(Activity caller, Activity screen) {
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guestLinkLogsInAGuest() {
        ObraTix sdk = initialize();
        Login_RegActivity form = openLogin(sdk);
        awaitCallerWaiting();
        click(form, IdRes.obratixTextviewLoginToursitLogin);
        String call = awaitCall("success:");
        String uid = server.received("tourist.login").get(0).answer.replaceAll(".*\"uid\":\"(\\d+)\".*", "$1");
        assertEquals(uid, call.split(":")[1]);
    }

    @Test
    public void cachedGuestEntersThroughTheGuestScreenAfterTheLicence() throws Exception {
        String uid = guestLogin(initialize());
        server.agreementStatus = 1;
        ObraTix sdk = restart();
        sdk.login(listener());
        nextScreen(NoticeActivity.class);
        nextScreen(Login_RegActivity.class);
        TouristActivity guest = nextScreen(TouristActivity.class);
        assertEquals("guest_" + uid, ((TextView) guest.findViewById(IdRes.obratixTouristName)).getText().toString());
        click(guest, IdRes.obratixIdTouristEnter);
        LicenseAgreementActivity licence = nextScreen(LicenseAgreementActivity.class);
        click(licence, IdRes.obratixLicenseAgree);
        awaitCallerWaiting();
        answer(guest, licence);
        assertEquals(uid, awaitCall("success:").split(":")[1]);
        assertEquals(1, server.received("tourist.login").size());
    }

    /** A guest logged in once, then the next ObraTix.login up to the guest screen */
    private TouristActivity guestScreen(ObraTix sdk) {
        guestLogin(sdk);
        sdk.login(listener());
        nextScreen(NoticeActivity.class);
        nextScreen(Login_RegActivity.class);
        return nextScreen(TouristActivity.class);
    }

    /** The upgrade form filled in up to the SMS code, which is typed in as given (null: the one issued) */
    private void upgrade(TouristActivity guest, String tel, String code) {
        click(guest, IdRes.obratixIdTouristWelUp);
        type(guest, IdRes.obratixEditUsernameBind, tel);
        click(guest, IdRes.obratixIdBindObtain);
        idleUntil(() -> server.smsCode(tel) != null);
        type(guest, IdRes.obratixEditCaptchaBind, code == null ? server.smsCode(tel) : code);
        type(guest, IdRes.obratixEditPasswordBind, "newpass1");
        click(guest, IdRes.obratixIdCheckboxAgreeCustom);
        click(guest, IdRes.obratixSubmitBind);
    }

    /** The login form opened filled in after an upgrade: logging in hands the account to the game */
    private String loginAfterUpgrade() {
        Login_RegActivity form = nextScreen(Login_RegActivity.class);
        assertEquals("13800000000", ((TextView) form.findViewById(IdRes.obratixEditUsernameLogin)).getText().toString());
        awaitCallerWaiting();
        click(form, IdRes.obratixButtonLogin);
        return awaitCall("success:").split(":")[1];
    }

    @Test
    public void switchAccountSignsTheGuestOutAndOpensTheLoginForm() {
        int uid = server.addUser("player1", "secret12");
        TouristActivity guest = guestScreen(initialize());
        click(guest, IdRes.obratixIdTouristSwitch);
        assertEquals(0, new TouristCache(app).getTouristUser().uid);
        Login_RegActivity form = nextScreen(Login_RegActivity.class);
        type(form, IdRes.obratixEditUsernameLogin, "player1");
        type(form, IdRes.obratixEditPasswordLogin, "secret12");
        awaitCallerWaiting();
        click(form, IdRes.obratixButtonLogin);
        assertEquals(String.valueOf(uid), awaitCall("success:").split(":")[1]);
        assertEquals(1, server.received("login").size());
    }

    @Test
    public void upgradedGuestLogsInAsAnAccountWithTheGuestsUid() {
        server.guestUpgradeRealname = 0;
        TouristActivity guest = guestScreen(initialize());
        String guestUid = String.valueOf(new TouristCache(app).getTouristUser().uid);
        upgrade(guest, "13800000000", null);
        assertEquals(guestUid, loginAfterUpgrade());
        assertEquals(guestUid, String.valueOf(server.uidOf("13800000000")));
        assertEquals(0, new TouristCache(app).getTouristUser().uid);
    }
}
