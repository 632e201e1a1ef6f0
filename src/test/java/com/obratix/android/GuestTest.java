/*
 * Exercises guest accounts end to end under Robolectric: a new guest from the login form's guest
 * link, a cached guest coming back through TouristActivity, and what can follow there (licence,
 * coupon, switching account, upgrading to a phone account with an SMS code and real-name step,
 * image captchas and a refused guest token). Each test sets GameServer flags before initialize,
 * walks the screens with nextScreen, click and type, and reads the outcome from the listener
 * string, the server's recorded requests and reports, and TouristCache. The helpers build on each
 * other: guestScreen runs guestLogin, and upgrade followed by loginAfterUpgrade covers the phone
 * upgrade.
 */
package com.obratix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obratix.android.activity.LicenseAgreementActivity;
import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.activity.NoticeActivity;
import com.obratix.android.activity.TouristActivity;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.model.TouristCache;
import com.obratix.android.utils.ResourceIds.IdRes;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GuestTest extends SdkTestBase {

    /** A fresh guest from the login form's guest link; returns its uid */
    private String guestLogin(ObraTix sdk) {
        Login_RegActivity form = openLogin(sdk);
        awaitCallerWaiting();
        click(form, IdRes.obratixTextviewLoginToursitLogin);
        // The listener string is success:uid:name:token, so the second colon-separated part is the
        // uid.
        return awaitCall("success:").split(":")[1];
    }

    /** The game starts again: a new ObraTix over the same app data */
    private ObraTix restart() throws Exception {
        // Clearing the static instance makes initialize build a new ObraTix instead of returning
        // the existing one.
        setStatic(ObraTix.class, "instance", null);
        return initialize();
    }

    /** Hands the result of the screen started for result (the licence) back to its caller */
    private void answer(Activity caller, Activity screen) {
        // Delivers the licence's intent and result code to the caller, then runs the main looper
        // so whatever the result triggers has happened before the test goes on.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guestLinkLogsInANewGuestAfterTheActivationCode() {
        // With activation required, the guest link first brings up the activation form, and only a
        // code in activationCodes is accepted.
        server.requireActivation = true;
        server.activationCodes.add("ACT-1");
        ObraTix sdk = initialize();
        Login_RegActivity form = openLogin(sdk);
        click(form, IdRes.obratixTextviewLoginToursitLogin);
        idleUntil(() -> form.findViewById(IdRes.obratixActivateLayout).getVisibility() == View.VISIBLE);
        type(form, IdRes.obratixEditActivate, "ACT-1");
        awaitCallerWaiting();
        click(form, IdRes.obratixButtonActivate);
        String call = awaitCall("success:");
        String answer = server.received("tourist.login").get(0).answer;
        assertTrue(answer.startsWith("{\"code\":500001"));
        // The first tourist.login answer starts with code 500001, and the uid the game receives
        // must equal the uid field the regex pulls out of that answer.
        assertEquals(answer.replaceAll(".*\"uid\":\"(\\d+)\".*", "$1"), call.split(":")[1]);
        // The accepted code is bound exactly once through seal.bind.
        assertEquals(1, server.received("seal.bind").size());
    }

    @Test
    public void cachedGuestEntersThroughTheGuestScreenAfterTheLicence() throws Exception {
        String uid = guestLogin(initialize());
        // Set only after the first guest exists, so only the login after the restart meets the
        // licence.
        server.agreementStatus = 1;
        ObraTix sdk = restart();
        sdk.login(listener());
        nextScreen(NoticeActivity.class);
        nextScreen(Login_RegActivity.class);
        TouristActivity guest = nextScreen(TouristActivity.class);
        // The guest screen names the cached guest as guest_ followed by its uid.
        assertEquals("guest_" + uid, ((TextView) guest.findViewById(IdRes.obratixTouristName)).getText().toString());
        click(guest, IdRes.obratixIdTouristEnter);
        LicenseAgreementActivity licence = nextScreen(LicenseAgreementActivity.class);
        click(licence, IdRes.obratixLicenseAgree);
        awaitCallerWaiting();
        answer(guest, licence);
        // The login ends with the cached uid and no new tourist.login, one in all.
        assertEquals(uid, awaitCall("success:").split(":")[1]);
        assertEquals(1, server.received("tourist.login").size());
    }

    @Test
    public void returningGuestOfferedACouponGoesOnToTheGuestScreen() {
        ObraTix sdk = initialize();
        String uid = guestLogin(sdk);
        server.offerCoupon = true;
        // Runs twice, first dismissing the coupon offer with back, then claiming it; either way
        // the guest screen follows and entering hands over the cached guest.
        for (boolean claim : new boolean[] {false, true}) {
            Login_RegActivity form = openLogin(sdk);
            idleUntil(() -> form.findViewById(IdRes.obratixCouponLayout).getVisibility() == View.VISIBLE);
            if (claim)
                click(form, IdRes.obratixButtonCoupon);
            else
                form.onBackPressed();
            TouristActivity guest = nextScreen(TouristActivity.class);
            awaitCallerWaiting();
            click(guest, IdRes.obratixIdTouristEnter);
            // The token is read back from TouristCache, so the game must receive exactly the
            // cached guest's uid, name and access token.
            assertEquals("success:" + uid + ":guest_" + uid + ":" + new TouristCache(app).getTouristUser().access_token, awaitCall("success:"));
        }
        // The claimed coupon's number is CPN followed by the guest's uid.
        assertEquals("CPN" + uid, server.received("receive.game.coupon").get(0).params.get("coupon_no"));
    }

    /** A guest logged in once, then the next ObraTix.login up to the guest screen */
    private TouristActivity guestScreen(ObraTix sdk) {
        // The first login leaves a cached guest, so the second login passes the notice and login
        // screens and stops on the guest screen.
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
        // the form is shown again (clearing the code) before the countdown starts
        idleUntil(() -> ((TextView) guest.findViewById(IdRes.obratixIdBindObtain)).getText().toString().matches("\\d+"));
        // null types the code the server issued for this phone; any other value, such as a wrong
        // code, is typed as given.
        type(guest, IdRes.obratixEditCaptchaBind, code == null ? server.smsCode(tel) : code);
        type(guest, IdRes.obratixEditPasswordBind, "newpass1");
        click(guest, IdRes.obratixIdCheckboxAgreeCustom);
        click(guest, IdRes.obratixSubmitBind);
    }

    /** The login form opened filled in after an upgrade: logging in hands the account to the game */
    private String loginAfterUpgrade() {
        Login_RegActivity form = nextScreen(Login_RegActivity.class);
        // The form arrives with the upgraded phone number already in the username field.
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
        // Switching clears the guest cache at once, so the cached uid reads 0.
        assertEquals(0, new TouristCache(app).getTouristUser().uid);
        Login_RegActivity form = nextScreen(Login_RegActivity.class);
        type(form, IdRes.obratixEditUsernameLogin, "player1");
        type(form, IdRes.obratixEditPasswordLogin, "secret12");
        awaitCallerWaiting();
        click(form, IdRes.obratixButtonLogin);
        assertEquals(String.valueOf(uid), awaitCall("success:").split(":")[1]);
        // The game gets player1's uid through a single password login request.
        assertEquals(1, server.received("login").size());
    }

    @Test
    public void upgradedGuestLogsInAsAnAccountWithTheGuestsUid() {
        // With guestUpgradeRealname at 0 there is no real-name step, and the upgrade leads
        // straight to the login form.
        server.guestUpgradeRealname = 0;
        TouristActivity guest = guestScreen(initialize());
        String guestUid = String.valueOf(new TouristCache(app).getTouristUser().uid);
        upgrade(guest, "13800000000", null);
        assertEquals(guestUid, loginAfterUpgrade());
        // The new phone account keeps the guest's uid, and the guest cache is cleared.
        assertEquals(guestUid, String.valueOf(server.uidOf("13800000000")));
        assertEquals(0, new TouristCache(app).getTouristUser().uid);
    }

    /** Back on the real-name form is refused */
    private void assertBackRefused(TouristActivity guest) {
        guest.onBackPressed();
        assertEquals("请先完成实名认证!", ShadowToast.getTextOfLatestToast());
        // The toast appears and the screen stays open.
        assertFalse(guest.isFinishing());
    }

    private void submitRealname(TouristActivity guest) {
        type(guest, IdRes.obratixEditAuthenticationName, "张三");
        type(guest, IdRes.obratixEditAuthenticationIdNumber, "110101199001011234");
        click(guest, IdRes.obratixAuthenticationSubmit);
        // Waits only for the realname_auth request to reach the server, not for its outcome.
        idleUntil(() -> !server.received("realname_auth").isEmpty());
    }

    @Test
    public void upgradeAsksForTheRealNameBeforeTheLoginForm() {
        TouristActivity guest = guestScreen(initialize());
        String guestUid = String.valueOf(new TouristCache(app).getTouristUser().uid);
        upgrade(guest, "13800000000", null);
        // Without changing guestUpgradeRealname the upgrade opens the real-name form on the guest
        // screen, where back is refused.
        idleUntil(() -> guest.findViewById(IdRes.obratixTouristAuthLayout).getVisibility() == View.VISIBLE);
        assertBackRefused(guest);
        submitRealname(guest);
        idleUntil(() -> guest.findViewById(IdRes.authSuccessLayout).getVisibility() == View.VISIBLE);
        click(guest, IdRes.bagamesdkAuthSuccessComfirm);
        assertEquals(guestUid, loginAfterUpgrade());
        // Confirming the success panel opens the filled-in login form, and the real-name request
        // carried the guest's uid.
        assertEquals(guestUid, server.received("realname_auth").get(0).params.get("uid"));
    }

    @Test
    public void refusedRealNameKeepsTheGuestOnTheForm() {
        // The server rejects the real-name data, so a toast appears, the success panel stays
        // hidden and back is still refused.
        server.refuseRealname = true;
        TouristActivity guest = guestScreen(initialize());
        upgrade(guest, "13800000000", null);
        idleUntil(() -> guest.findViewById(IdRes.obratixTouristAuthLayout).getVisibility() == View.VISIBLE);
        submitRealname(guest);
        idleUntil(() -> "real-name verification refused".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, guest.findViewById(IdRes.authSuccessLayout).getVisibility());
        assertBackRefused(guest);
        assertNull(shadowOf(app).getNextStartedActivity());
        // No screen was started and the game got no answer.
        assertTrue(calls.isEmpty());
    }

    /** Types the image captcha the stand-in served (the n-th) and submits it */
    private void answerCaptcha(Activity screen, int n) {
        // Waits for the n-th captcha request, so the text typed belongs to the latest captcha
        // served.
        idleUntil(() -> server.received("captcha").size() == n);
        type(screen, IdRes.obratixCaptchaEdit, server.captchaText());
        click(screen, IdRes.obratixCaptchaLogin);
    }

    @Test
    public void captchaRoundsForTheGuestLoginAndTheUpgradeSms() {
        // Both captcha flags are set: one captcha round comes on the guest login and another on
        // the upgrade's SMS request.
        server.guestCaptcha = true;
        server.captchaDue = true;
        ObraTix sdk = initialize();
        Login_RegActivity form = openLogin(sdk);
        click(form, IdRes.obratixTextviewLoginToursitLogin);
        idleUntil(() -> form.findViewById(IdRes.obratixCaptchaLayout).getVisibility() == View.VISIBLE);
        awaitCallerWaiting();
        answerCaptcha(form, 1);
        awaitCall("success:");
        // The first tourist.login answered with code -105 before the captcha was served; the regex
        // takes the number after code at the start of the answer.
        assertEquals("-105", server.received("tourist.login").get(0).answer.replaceAll("^\\{\"code\":(-?\\d+).*", "$1"));

        sdk.login(listener());
        nextScreen(NoticeActivity.class);
        nextScreen(Login_RegActivity.class);
        TouristActivity guest = nextScreen(TouristActivity.class);
        // The cached guest's second login makes another tourist.login, two in all.
        assertEquals(2, server.received("tourist.login").size());
        click(guest, IdRes.obratixIdTouristWelUp);
        type(guest, IdRes.obratixEditUsernameBind, "13800000000");
        click(guest, IdRes.obratixIdBindObtain);
        idleUntil(() -> guest.findViewById(IdRes.obratixTouristCaptchaLayout).getVisibility() == View.VISIBLE);
        // The second captcha belongs to the SMS request; after it the SMS code exists and the bind
        // form is shown again.
        answerCaptcha(guest, 2);
        idleUntil(() -> server.smsCode("13800000000") != null);
        idleUntil(() -> guest.findViewById(IdRes.obratixTouristBindLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void wrongSmsCodeKeepsTheGuest() {
        TouristActivity guest = guestScreen(initialize());
        // A code that differs from the issued one: the second reg report carries -105, and the
        // toast is CODE_MAP's captcha-mismatch text.
        upgrade(guest, "13800000000", "000000x");
        idleUntil(() -> server.reports("reg").size() == 2);
        assertEquals("-105", server.reports("reg").get(1).params.get("code"));
        assertEquals(ObraTixExceptionCode.CODE_MAP.get(ObraTixExceptionCode.E_CAPTCHA_IS_NOT_MATCH), ShadowToast.getTextOfLatestToast());
        // No phone account was made (uid 0), the guest cache keeps its uid and no screen was
        // started.
        assertEquals(0, server.uidOf("13800000000"));
        assertTrue(new TouristCache(app).getTouristUser().uid > 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedGuestTokenSendsTheGuestBackThroughTheGuestLink() {
        ObraTix sdk = initialize();
        String uid = guestLogin(sdk);
        // Ends the guest's sessions on the server, so its cached token is refused.
        server.endSessions(Integer.parseInt(uid));
        Login_RegActivity form = openLogin(sdk);
        // Waits until two login reports have res equal to 1; by then the second user.info answer
        // starts with code -101.
        idleUntil(() -> server.reports("login").stream().filter(r -> "1".equals(r.params.get("res"))).count() == 2);
        assertTrue(server.received("user.info").get(1).answer.startsWith("{\"code\":-101"));
        awaitCallerWaiting();
        click(form, IdRes.obratixTextviewLoginToursitLogin);
        assertEquals(uid, awaitCall("success:").split(":")[1]);
        // The guest link logs the same uid back in with a second tourist.login.
        assertEquals(2, server.received("tourist.login").size());
    }
}
