/*
 * Drives the SDK's registration, real-name and password-reset screens under Robolectric the way a
 * game would. Each test initializes the SDK and opens the register or login form through ObraTix,
 * then types into views by id and clicks. It checks three things: the tagged listener callbacks
 * queued in calls, the requests and reports the test server recorded, and the user cached on the
 * device. Before each click that ends a flow, a test calls awaitCallerWaiting so that a thread is
 * already blocked in ActivityLauncher. AreaData.selectedIndex is static and is reset after every
 * test.
 */
package com.obratix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.activity.NoticeActivity;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.model.UserCache;
import com.obratix.android.utils.AreaData;
import com.obratix.android.utils.ResourceIds.IdRes;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Registration by phone and by user name, the image captcha round and the password reset */
public class RegisterTest extends SdkTestBase {

    /**
     * Phone number used as the account in the phone tests; server.smsCode and server.uidOf are
     * looked up by it.
     */
    private static final String TEL = "13812345678";

    /**
     * AreaData.selectedIndex is static, so the area picked in the first phone test would otherwise
     * carry into later tests in the same JVM; resetting it to 0 restores the first entry.
     */
    @After
    public void pickFirstArea() {
        AreaData.selectedIndex = 0;
    }

    /**
     * Each callback is recorded as "name:" plus details; the name keeps register and login answers
     * apart in the shared calls queue. bundle.get returns an Object, so a missing key prints as
     * "null", as in "register:{\"result\":\"1\"}:null".
     */
    private CallbackListener listener(final String name) {
        return new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                calls.add(name + ":" + bundle.get("result") + ":" + bundle.getString("uid"));
            }

            @Override
            public void onFailed(ObraTixError error) {
                calls.add(name + ":failed:" + error.getErrorCode());
            }

            @Override
            public void onError(ObraTixError error) {
                calls.add(name + ":error:" + error.getErrorCode());
            }
        };
    }

    /** ObraTix.register as the game calls it: the register screen it opens */
    private Login_RegActivity openRegister(ObraTix sdk) {
        sdk.register(listener("register"));
        return nextScreen(Login_RegActivity.class);
    }

    /** Ticks the agreement box inside the given CheckBoxAgreeLayout */
    private void agree(Login_RegActivity form, int layoutId) {
        ((CheckBox) form.findViewById(layoutId).findViewById(IdRes.obratixIdCheckboxAgreeCustom)).setChecked(true);
    }

    private String text(Login_RegActivity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /**
     * Reads a parameter from the index-th request the server recorded for the endpoint, counting
     * from 0.
     */
    private String param(String endpoint, int index, String key) {
        return server.received(endpoint).get(index).params.get(key);
    }

    @Test
    public void phoneRegistrationHandsResultOneToTheGame() {
        ObraTix sdk = initialize();
        Login_RegActivity form = openRegister(sdk);
        // The country list loads in the background; waiting for more than one entry makes sure
        // item 1 exists before the list is opened.
        idleUntil(() -> AreaData.countries.size() > 1);
        click(form, IdRes.obratixIdRegAreaRl);
        // The area list appears in a popup window whose content view is the ListView; the most
        // recent popup is the one this click opened.
        ListView areas = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        shadowOf(areas).performItemClick(1);
        assertEquals("中国香港", text(form, IdRes.obratixIdRegAreaName));

        type(form, IdRes.obratixEditUsernameReg, TEL);
        click(form, IdRes.obratixIdRegBtnNext);
        // Once the SMS is sent, the obtain button shows a countdown number, so text made only of
        // digits means the countdown has started.
        idleUntil(() -> text(form, IdRes.obratixIdRegisterObtain).matches("\\d+"));
        int first = Integer.parseInt(text(form, IdRes.obratixIdRegisterObtain));
        // After two seconds of looper time the number must be lower, and the button stays
        // unclickable while it counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Integer.parseInt(text(form, IdRes.obratixIdRegisterObtain)) < first);
        assertFalse(form.findViewById(IdRes.obratixIdRegisterObtain).isClickable());
        // The first sendCaptcha request carries the country_id of the area picked at index 1, so
        // the area choice reaches the server.
        assertEquals("852", param("account.sms.sendCaptcha", 0, "country_id"));
        assertEquals(TEL, text(form, IdRes.obratixIdTxtTelReg));

        type(form, IdRes.obratixEditCaptcha, server.smsCode(TEL));
        type(form, IdRes.obratixEditNicenameReg, "Phoenix");
        type(form, IdRes.obratixEditPasswordReg, "secret12");
        agree(form, IdRes.obratixIdCheckboxAgreeLayoutRegisterSubmit);
        // Registration answers the game only after a caller is waiting in ActivityLauncher, so the
        // test waits for one before the final click.
        awaitCallerWaiting();
        click(form, IdRes.obratixSubmitReg);

        String call = awaitCall("register:");
        // The register answer puts a JSON text under "result" and no uid.
        assertEquals("register:{\"result\":\"1\"}:null", call);
        assertEquals("Phoenix", param("reg.tel", 0, "uname"));
        // The new account is cached on the device with the uid the server assigned to the phone
        // number.
        assertEquals(server.uidOf(TEL), new UserCache(app).getUser().uid);
        // The reg report is posted in the background; the one report of this successful
        // registration carries res "0".
        idleUntil(() -> server.reports("reg").size() == 1);
        assertEquals("0", server.reports("reg").get(0).params.get("res"));
    }

    /** sdk.login as the game calls it: the login form behind the notice */
    private Login_RegActivity loginForm(ObraTix sdk) {
        sdk.login(listener("login"));
        // Login shows the notice screen first; nextScreen takes its intent so the next started
        // Activity is the login form.
        nextScreen(NoticeActivity.class);
        return nextScreen(Login_RegActivity.class);
    }

    @Test
    public void phoneRegistrationFromLoginFormPassesRealNameAndFillsTheForm() {
        // With realname set to 1, the form moves to the real-name panel after registration instead
        // of returning straight away.
        server.realname = 1;
        ObraTix sdk = initialize();
        Login_RegActivity form = loginForm(sdk);
        click(form, IdRes.obratixButtonReg);
        type(form, IdRes.obratixEditUsernameReg, TEL);
        click(form, IdRes.obratixIdRegBtnNext);
        idleUntil(() -> form.findViewById(IdRes.obratixRegisterSubmitLayout).getVisibility() == View.VISIBLE);
        type(form, IdRes.obratixEditCaptcha, server.smsCode(TEL));
        type(form, IdRes.obratixEditNicenameReg, "Phoenix");
        type(form, IdRes.obratixEditPasswordReg, "secret12");
        agree(form, IdRes.obratixIdCheckboxAgreeLayoutRegisterSubmit);
        click(form, IdRes.obratixSubmitReg);

        idleUntil(() -> form.findViewById(IdRes.authSubmitLayout).isShown());
        type(form, IdRes.obratixEditAuthenticationName, "张三");
        type(form, IdRes.obratixEditAuthenticationIdNumber, "110101199001011234");
        click(form, IdRes.obratixAuthenticationSubmit);
        idleUntil(() -> form.findViewById(IdRes.authSuccessLayout).isShown());
        // The real-name request carries the uid of the account just registered.
        assertEquals(String.valueOf(server.uidOf(TEL)), param("realname_auth", 0, "uid"));
        click(form, IdRes.bagamesdkAuthSuccessComfirm);

        // After confirming, the form returns to the login panel with the registered phone number
        // already filled in.
        assertTrue(form.findViewById(IdRes.obratixLoginLayout).isShown());
        assertEquals(TEL, text(form, IdRes.obratixEditUsernameLogin));
        awaitCallerWaiting();
        click(form, IdRes.obratixButtonLogin);
        assertEquals("login:1:" + server.uidOf(TEL), awaitCall("login:"));
    }

    /** Types the code of the image the captcha panel shows and sends it */
    private void answerCaptcha(Login_RegActivity form) {
        ImageView image = (ImageView) form.findViewById(IdRes.obratixCaptchaImg);
        // The captcha picture loads in the background; once the ImageView holds a BitmapDrawable,
        // the image has arrived and its text can be typed.
        idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        type(form, IdRes.obratixCaptchaEdit, server.captchaText());
        click(form, IdRes.obratixCaptchaLogin);
    }

    @Test
    public void userNameRegistrationPassesTheCaptchaAndShowsTheRegisteredPanel() {
        ObraTix sdk = initialize();
        Login_RegActivity form = openRegister(sdk);
        // Switches the form to user-name registration.
        click(form, IdRes.obratixIdOtherReg);
        type(form, IdRes.obratixEditUsernameRegUname, "newplayer");
        type(form, IdRes.obratixEditPasswordRegUname, "secret12");
        agree(form, IdRes.obratixIdCheckboxAgreeLayoutRegisterUname);
        click(form, IdRes.obratixSubmitRegUname);

        idleUntil(() -> form.findViewById(IdRes.obratixCaptchaLayout).isShown());
        answerCaptcha(form);
        idleUntil(() -> form.findViewById(IdRes.obratixPointLayout).isShown());
        // The first regV3 request (index 0) brought up the captcha panel; the second (index 1)
        // carries the typed captcha text.
        assertEquals(server.captchaText(), param("regV3", 1, "captcha"));
        assertEquals(server.uidOf("newplayer"), new UserCache(app).getUser().uid);
        awaitCallerWaiting();
        click(form, IdRes.obratixLoginPointDetermine);
        assertEquals("register:{\"result\":\"1\"}:null", awaitCall("register:"));
        // Two reg reports are expected: code -105 for the first attempt, which led to the captcha
        // panel, and res "0" for the success.
        idleUntil(() -> server.reports("reg").size() == 2);
        assertEquals("-105", server.reports("reg").get(0).params.get("code"));
        assertEquals("0", server.reports("reg").get(1).params.get("res"));
    }

    @Test
    public void passwordResetReturnsToLoginWhereTheNewPasswordLogsIn() {
        // addUser returns the uid of the account it creates, so the login after the reset can be
        // matched to it.
        int uid = server.addUser(TEL, "oldpass1");
        ObraTix sdk = initialize();
        Login_RegActivity form = loginForm(sdk);
        click(form, IdRes.obratixTextviewLoginForgetPwd);
        type(form, IdRes.obratixEditUsernameResetPwd, TEL);
        click(form, IdRes.obratixIdResetPwdObtain);
        idleUntil(() -> text(form, IdRes.obratixIdResetPwdObtain).matches("\\d+"));
        // The reset flow sends its SMS request with type "1".
        assertEquals("1", param("account.sms.sendCaptcha", 0, "type"));
        type(form, IdRes.obratixEditCaptchaResetPwd, server.smsCode(TEL));
        type(form, IdRes.obratixEditPasswordResetPwd, "newpass2");
        click(form, IdRes.obratixDetermineResetPwd);

        idleUntil(() -> form.findViewById(IdRes.obratixLoginLayout).isShown());
        assertEquals("", ShadowToast.getTextOfLatestToast());
        type(form, IdRes.obratixEditUsernameLogin, TEL);
        type(form, IdRes.obratixEditPasswordLogin, "newpass2");
        awaitCallerWaiting();
        click(form, IdRes.obratixButtonLogin);
        // Logging in with the new password yields the uid of the account created above, so the
        // reset changed that same account.
        assertEquals("login:1:" + uid, awaitCall("login:"));
    }

    @Test
    public void closingRegistrationAnswers6001() {
        Login_RegActivity form = openRegister(initialize());
        awaitCallerWaiting();
        click(form, IdRes.obratixTitleClose);
        // Closing the register screen answers the game through onFailed with error code 6001.
        assertEquals("register:failed:6001", awaitCall("register:"));
    }

    /** ObraTix.register, phone typed and "next": the SMS code is sent and the submit panel shows */
    private Login_RegActivity registerUpToSubmitPanel() {
        Login_RegActivity form = openRegister(initialize());
        type(form, IdRes.obratixEditUsernameReg, TEL);
        click(form, IdRes.obratixIdRegBtnNext);
        // The click on "next" sends the first sendCaptcha request (index 0) and starts its
        // countdown.
        idleUntil(() -> form.findViewById(IdRes.obratixRegisterSubmitLayout).isShown());
        return form;
    }

    @Test
    public void phoneRegistrationRefusesUntickedAgreementAndWrongSmsCode() {
        Login_RegActivity form = registerUpToSubmitPanel();
        // Chooses a code that differs from the real one: "000000", or "111111" when "000000"
        // happens to be the real code.
        type(form, IdRes.obratixEditCaptcha, "000000".equals(server.smsCode(TEL)) ? "111111" : "000000");
        type(form, IdRes.obratixEditNicenameReg, "Phoenix");
        type(form, IdRes.obratixEditPasswordReg, "secret12");
        // With the agreement unticked, the form shows a toast and sends nothing to reg.tel.
        click(form, IdRes.obratixSubmitReg);
        assertEquals("您没有同意我们的服务条款", ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("reg.tel").isEmpty());

        agree(form, IdRes.obratixIdCheckboxAgreeLayoutRegisterSubmit);
        click(form, IdRes.obratixSubmitReg);
        // With a wrong SMS code the server is reached, a reg report with code -105 follows, and
        // uidOf still gives 0 because no account exists.
        idleUntil(() -> server.reports("reg").size() == 1);
        assertEquals("-105", server.reports("reg").get(0).params.get("code"));
        assertEquals(0, server.uidOf(TEL));
        assertTrue(form.findViewById(IdRes.obratixRegisterSubmitLayout).isShown());
        // No listener callback comes, so the game hears nothing while the submit panel stays open
        // for another try.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void userNameChecksRefuseDigitsAndUntickedAgreement() {
        Login_RegActivity form = openRegister(initialize());
        click(form, IdRes.obratixIdOtherReg);
        type(form, IdRes.obratixEditPasswordRegUname, "secret12");
        // A name of nine digits is refused before the agreement is checked; the agreement toast
        // only appears once the name is acceptable, and regV3 is never called.
        type(form, IdRes.obratixEditUsernameRegUname, "123456789");
        click(form, IdRes.obratixSubmitRegUname);
        assertEquals("请不要使用9-11位纯数字用户名", ShadowToast.getTextOfLatestToast());
        type(form, IdRes.obratixEditUsernameRegUname, "newplayer");
        click(form, IdRes.obratixSubmitRegUname);
        assertEquals("您没有同意我们的服务条款", ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("regV3").isEmpty());
    }

    @Test
    public void thirdSmsRequestGoesThroughTheImageCaptcha() {
        Login_RegActivity form = registerUpToSubmitPanel();
        // Idling 61 seconds runs the countdown out, which makes the button clickable again for a
        // second request (index 1).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(form.findViewById(IdRes.obratixIdRegisterObtain).isClickable());
        click(form, IdRes.obratixIdRegisterObtain);
        // A second countdown shows that the second request went through.
        idleUntil(() -> text(form, IdRes.obratixIdRegisterObtain).matches("\\d+"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The third request (index 2) brings up the image captcha panel instead of a countdown.
        // After the captcha is answered, request 3 carries the captcha text and its answer begins
        // with code 0.
        click(form, IdRes.obratixIdRegisterObtain);
        idleUntil(() -> form.findViewById(IdRes.obratixCaptchaLayout).isShown());
        answerCaptcha(form);
        idleUntil(() -> form.findViewById(IdRes.obratixRegisterSubmitLayout).isShown());
        assertEquals(server.captchaText(), param("account.sms.sendCaptcha", 3, "captcha"));
        assertTrue(server.received("account.sms.sendCaptcha").get(3).answer.startsWith("{\"code\":0"));
    }
}
