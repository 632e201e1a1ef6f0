/*
 * Walks ObraTix.login through the steps the server can put between a password login and the game's
 * answer: activation code, real-name form, licence agreed or refused, the service agreement page,
 * a welcome coupon, one-click login through another installed app, and the paid-download block.
 * Each test sets a GameServer flag before initialize, opens the login form, submits player1's
 * credentials and acts on the screen that appears. It then waits for the listener string:
 * success:uid: on a login, failed:6002 when the user backs out, or exit from the game's exit
 * listener. OtherAppStatus serves as the other app's status provider in the one-click case.
 */
package com.obratix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obratix.android.activity.LicenseAgreementActivity;
import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.activity.ObraTixAgreementActivity;
import com.obratix.android.utils.ResourceIds.IdRes;

import org.junit.Test;
import org.robolectric.Robolectric;

/** ObraTix.login: the steps a login can pass through before the game gets its answer */
public class LoginStepsTest extends LoginScreens {

    @Test
    public void activationCodeLetsTheLoginGoOn() {
        int uid = server.addUser("player1", "secret12");
        server.requireActivation = true;
        server.activationCodes.add("ACT-0001");
        ObraTix sdk = initialize();

        Login_RegActivity form = openLogin(sdk);
        submit(form, "player1", "secret12");
        // The activation form appears on the same login screen once the password login is
        // accepted.
        idleUntil(() -> form.findViewById(IdRes.obratixActivateLayout).getVisibility() == View.VISIBLE);
        type(form, IdRes.obratixEditActivate, "ACT-0001");
        click(form, IdRes.obratixButtonActivate);

        // The login completes with the user's uid after the code has been bound once through
        // seal.bind.
        awaitCall("success:" + uid + ":");
        assertEquals(1, server.received("seal.bind").size());
    }

    @Test
    public void realNameIsAskedAfterLoginAndTheBackKeyWaits() {
        int uid = server.addUser("player1", "secret12");
        // With loginRealname at 1 the real-name form follows the password login, and back is
        // refused with a toast until it is filled in.
        server.loginRealname = 1;
        ObraTix sdk = initialize();

        Login_RegActivity form = openLogin(sdk);
        submit(form, "player1", "secret12");
        idleUntil(() -> form.findViewById(IdRes.obratixAuthenticationLayout).getVisibility() == View.VISIBLE);
        form.onBackPressed();
        assertEquals("请先完成实名认证!", toast());
        type(form, IdRes.obratixEditAuthenticationName, "张三");
        type(form, IdRes.obratixEditAuthenticationIdNumber, "110101199001011234");
        click(form, IdRes.obratixAuthenticationSubmit);
        idleUntil(() -> form.findViewById(IdRes.authSuccessLayout).getVisibility() == View.VISIBLE);
        click(form, IdRes.bagamesdkAuthSuccessComfirm);

        awaitCall("success:" + uid + ":");
        // Confirming the success panel finishes the login, and the realname_auth request carried
        // the user's uid.
        assertEquals(String.valueOf(uid), server.received("realname_auth").get(0).params.get("uid"));
    }

    @Test
    public void licenceAgreedHandsTheUserOver() {
        int uid = server.addUser("player1", "secret12");
        server.agreementStatus = 1;
        ObraTix sdk = initialize();

        Login_RegActivity form = openLogin(sdk);
        submit(form, "player1", "secret12");
        LicenseAgreementActivity licence = nextScreen(LicenseAgreementActivity.class);
        String text = ((TextView) licence.findViewById(IdRes.obratixLicenseContent)).getText().toString();
        // The licence text holds the game and CP names from the server, and no GameName text is
        // left in it.
        assertTrue(text, text.contains("Stub Game") && text.contains("Stub CP") && !text.contains("GameName"));
        click(licence, IdRes.obratixLicenseAgree);
        // Agreeing only finishes the licence; its result has to reach the form before the login
        // answers.
        answer(form, licence);

        awaitCall("success:" + uid + ":");
    }

    @Test
    public void licenceRefusedLogsOutAndAnswers6002() {
        server.addUser("player1", "secret12");
        server.agreementStatus = 1;
        ObraTix sdk = initialize();

        Login_RegActivity form = openLogin(sdk);
        submit(form, "player1", "secret12");
        LicenseAgreementActivity licence = nextScreen(LicenseAgreementActivity.class);
        click(licence, IdRes.obratixLicenseDisagree);
        answer(form, licence);

        awaitCall("failed:6002");
        // Disagreeing logs the user out, so the next openLogin shows the login layout instead of
        // signing straight in.
        assertEquals(View.VISIBLE, openLogin(sdk).findViewById(IdRes.obratixLoginLayout).getVisibility());
    }

    @Test
    public void serviceAgreementLinkOpensThePage() throws Exception {
        ObraTix sdk = initialize();

        Login_RegActivity form = openLogin(sdk);
        click(form, IdRes.obratixButtonReg);
        // Switching to registration and then to the other registration way shows the layout
        // holding the agreement checkbox and its link.
        click(form, IdRes.obratixIdOtherReg);
        View agreement = form.findViewById(IdRes.obratixIdCheckboxAgreeLayoutRegisterUname);
        agreement.findViewById(IdRes.obratixIdButtonAgreementCustom).performClick();
        ObraTixAgreementActivity page = nextScreen(ObraTixAgreementActivity.class);
        WebView web = page.findViewById(IdRes.obratixAgreementWebView);
        // The page loads service.html from the app's assets, and that asset has a title.
        assertEquals("file:///android_asset/service.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(new String(page.getAssets().open("service.html").readAllBytes(), "UTF-8").contains("<title>"));
        page.finish();
        awaitCallerWaiting();
        // After the page closes, closing the form ends the login with 6002.
        click(form, IdRes.obratixTitleClose);

        awaitCall("failed:6002");
    }
    @Test
    public void couponIsClaimedThenTheLoginIsHandedBack() {
        int uid = server.addUser("player1", "secret12");
        server.offerCoupon = true;
        ObraTix sdk = initialize();

        Login_RegActivity form = openLogin(sdk);
        submit(form, "player1", "secret12");
        idleUntil(() -> form.findViewById(IdRes.obratixCouponLayout).getVisibility() == View.VISIBLE);
        // The coupon panel shows the coupon title the server sent.
        assertEquals("Welcome coupon", ((TextView) form.findViewById(IdRes.obratixTextviewCouponTitle)).getText().toString());
        click(form, IdRes.obratixButtonCoupon);

        awaitCall("success:" + uid + ":");
        // The claim sends coupon number CPN followed by the uid, and only then does the login
        // answer.
        assertEquals("CPN" + uid, server.received("receive.game.coupon").get(0).params.get("coupon_no"));
    }

    @Test
    public void oneClickLoginThroughTheOtherApp() {
        int uid = server.addUser("player1", "secret12");
        PackageInfo other = new PackageInfo();
        other.packageName = "tv.danmaku.bili";
        other.versionCode = 302000;
        shadowOf(app.getPackageManager()).installPackage(other);
        Robolectric.setupContentProvider(OtherAppStatus.class, "tv.danmaku.bili.providers.BiliDataProvider");
        // With the other app installed at version 302000 and its status provider registered, the
        // form offers the one-click layout.
        ObraTix sdk = initialize();

        Login_RegActivity form = openLogin(sdk);
        assertEquals(View.VISIBLE, form.findViewById(IdRes.obratixOneClickLoginLayout).getVisibility());
        click(form, IdRes.obratixButtonOneClickLogin);
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("tv.danmaku.bili.action.AUTHORIZE", request.getAction());
        awaitCallerWaiting();
        // One-click starts the other app's AUTHORIZE activity for result; an OK result carrying a
        // new access_key for the user completes the login.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("access_key", server.newSession(uid)));

        // The answer carries the user name player1 after the uid.
        awaitCall("success:" + uid + ":player1:");
    }

    /** The other app's status provider: one account signed in */
    public static class OtherAppStatus extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Every query gets one row, uid 100001 with logged 1, whatever the uri, columns or
            // selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{"uid", "logged"});
            cursor.addRow(new Object[]{"100001", 1});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The write methods change nothing and report no uri and no affected rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void paidDownloadBlockCallsTheGamesExitListener() {
        server.addUser("player1", "secret12");
        // With paidDownload at 0 the paid-download tip appears after login, and confirming it
        // calls the exit listener passed to initialize, recorded as exit.
        server.paidDownload = 0;
        ObraTix sdk = initialize(() -> calls.add("exit"));

        Login_RegActivity form = openLogin(sdk);
        submit(form, "player1", "secret12");
        idleUntil(() -> form.findViewById(IdRes.obratixTipPaidLayout).getVisibility() == View.VISIBLE);
        click(form, IdRes.obratixBtnTipPaidComfirm);

        awaitCall("exit");
    }
}
