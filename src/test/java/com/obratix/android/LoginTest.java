/*
 * Robolectric tests drive the SDK's login through its own screens against a stub game server. Each
 * test registers accounts on the stub and calls initialize, then fills the login form or answers
 * the welcome and notice screens. It then checks what the game's listener recorded in the shared
 * calls list and which requests the stub received. A second login reuses the cache the first one
 * wrote, so several tests log in twice, in order.
 */
package com.obratix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Parcel;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.activity.NoticeActivity;
import com.obratix.android.activity.WelcomeActivity;
import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.TokenRefreshTask;
import com.obratix.android.model.UsernamePasswordCache;
import com.obratix.android.utils.ResourceIds.IdRes;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The game's login listener and the host's part in the login screens, shared by the login tests */
abstract class LoginScreens extends SdkTestBase {

    /** Hands the result a finished screen set back to the screen that started it for a result */
    protected void answer(Activity caller, Activity screen) {
        // The screen's result code and intent are final only once it has called finish, so this
        // waits for that first; the screen's own intent is used as the request intent.
        idleUntil(screen::isFinishing);
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Runs whatever the caller posted while handling the result, so the next screen or
        // listener call can follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tests poll this for a non-null value after a submit whose answer arrives asynchronously.
     */
    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

/** ObraTix.login: password and cached-account logins, and the branches that refuse or close them */
public class LoginTest extends LoginScreens {

    @Test
    public void passwordLoginHandsTheUserToTheGame() {
        int uid = server.addUser("player1", "secret12");
        ObraTix sdk = initialize();

        submit(openLogin(sdk), "player1", "secret12");

        // The success string carries the uid as its second colon-separated field, e.g.
        // "success:7:player1:..." gives "7".
        String call = awaitCall("success:");
        assertEquals(String.valueOf(uid), call.split(":")[1]);
        // A single login sends exactly one rsa request and one user.info request.
        assertEquals(1, server.received("rsa").size());
        assertEquals(1, server.received("user.info").size());
    }

    @Test
    public void cachedAccountIsWelcomedAndRenewed() {
        int uid = server.addUser("player1", "secret12");
        ObraTix sdk = initialize();
        submit(openLogin(sdk), "player1", "secret12");
        String first = awaitCall("success:");

        // The first login cached player1, so this login opens the welcome screen over the form.
        Login_RegActivity form = openLogin(sdk);
        WelcomeActivity welcome = nextScreen(WelcomeActivity.class);
        assertEquals("player1", ((TextView) welcome.findViewById(IdRes.obratixIdWelcomeName)).getText().toString());
        // Once the game thread waits, the main looper's clock moves on two seconds so the welcome
        // screen's delayed step runs and the screen finishes; answer then waits for that finish.
        awaitCallerWaiting();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        answer(form, welcome);

        // The renewed login gives the game the same success string as the first one, and a second
        // user.info request reached the stub.
        String call = awaitCall("success:" + uid + ":player1:");
        assertEquals(first, call);
        assertEquals(2, server.received("user.info").size());
    }

    @Test
    public void switchingAccountOnWelcomeOffersTheRememberedAccounts() {
        int uid = server.addUser("player2", "secret34");
        server.addUser("player1", "secret12");
        ObraTix sdk = initialize();
        submit(openLogin(sdk), "player1", "secret12");
        awaitCall("success:");
        Login_RegActivity cached = openLogin(sdk);
        WelcomeActivity welcome = nextScreen(WelcomeActivity.class);
        // Changing account on the welcome screen leads to a fresh form with an empty username
        // field.
        click(welcome, IdRes.obratixIdWelcomeChange);
        answer(cached, welcome);
        Login_RegActivity form = nextScreen(Login_RegActivity.class);
        assertEquals("", ((TextView) form.findViewById(IdRes.obratixEditUsernameLogin)).getText().toString());

        // The arrow's drawable turns from down to up when the popup of remembered accounts opens.
        ImageView arrow = form.findViewById(IdRes.obratixIdMoreUser);
        assertEquals(android.R.drawable.arrow_down_float, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        click(form, IdRes.obratixIdMoreUser);
        assertEquals(android.R.drawable.arrow_up_float, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(IdRes.obratixIdUsernameList);
        // Row 0 is built straight from the popup's adapter; it shows player1, the account this
        // test has already logged in.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("player1", ((TextView) row.findViewById(IdRes.obratixIdItemUserautoUser)).getText().toString());
        // Picking the row fills in the password the cache kept for that account.
        list.performItemClick(row, 0, 0);
        assertEquals("secret12", ((TextView) form.findViewById(IdRes.obratixEditPasswordLogin)).getText().toString());
        click(form, IdRes.obratixIdMoreUser);
        // Deleting the row's account empties the list, and a login as player2 still succeeds.
        row.findViewById(IdRes.obratixIdItemUseraotuDel).performClick();
        assertEquals(0, list.getAdapter().getCount());
        submit(form, "player2", "secret34");
        awaitCall("success:" + uid + ":player2:");
    }

    @Test
    public void cachedSessionWithTheServerDownIsHandedBackAndItsRenewalReportsAnInvalidAccount() throws Exception {
        int uid = server.addUser("player1", "secret12");
        ObraTix sdk = initialize();
        // The account listener records "invalid" so that the failed renewal can be awaited later.
        sdk.setAccountListener(() -> calls.add("invalid"));
        submit(openLogin(sdk), "player1", "secret12");
        String first = awaitCall("success:");

        // While the server is down, backing out of the welcome screen still gives the game the
        // cached session: the same success string as before.
        server.down = true;
        Login_RegActivity form = openLogin(sdk);
        WelcomeActivity welcome = nextScreen(WelcomeActivity.class);
        awaitCallerWaiting();
        welcome.onBackPressed();
        answer(form, welcome);
        assertEquals(first, awaitCall("success:"));

        server.down = false;
        // Ends the user's sessions on the stub, then interrupts each running TokenRefreshTask
        // thread, which the test relies on to make it renew now.
        server.endSessions(uid);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof TokenRefreshTask) {
                thread.interrupt();
            }
        }
        awaitCall("invalid");
        // The stub answered the first session.renew with code -101.
        assertEquals(-101, new org.json.JSONObject(server.received("session.renew").get(0).answer).getInt("code"));
    }

    @Test
    public void noticeThatClosesLoginAnswers91001() {
        // The stub's notice closes login; its text loads after the screen opens, and the screen's
        // button ends the login with failed:91001.
        server.hasNotice = 1;
        server.openLogin = 0;
        server.noticeContent = "Servers closed for maintenance";
        ObraTix sdk = initialize();

        sdk.login(listener());
        NoticeActivity notice = nextScreen(NoticeActivity.class);
        idleUntil(() -> ((TextView) notice.findViewById(IdRes.obratixIdNoticeContent)).getText().length() > 0);
        assertEquals("Servers closed for maintenance", ((TextView) notice.findViewById(IdRes.obratixIdNoticeContent)).getText().toString());
        awaitCallerWaiting();
        click(notice, IdRes.obratixIdNoticeBtn);

        awaitCall("failed:91001");
    }

    @Test
    public void uncheckedRememberPasswordKeepsTheAccountButNotThePassword() {
        server.addUser("player1", "secret12");
        Login_RegActivity form = openLogin(initialize());
        // The click unchecks remember-password, so the cache keeps player1 but maps it to an empty
        // password.
        click(form, IdRes.obratixCheckBoxRemeberPassword);
        submit(form, "player1", "secret12");
        awaitCall("success:");

        assertEquals("", new UsernamePasswordCache(app).getUnamePwdMap().mUNamepwdMap.get("player1"));
    }

    @Test
    public void disabledNoticeGoesOnToLoginWhateverItsClosableSetting() {
        // Passes only if openLogin still reaches the form while the stub has login switched off.
        server.openLogin = 0;
        openLogin(initialize());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageUntilTheUserCloses() {
        server.addUser("player1", "secret12");
        ObraTix sdk = initialize();

        Login_RegActivity form = openLogin(sdk);
        submit(form, "player1", "wrong123");
        // The refusal arrives asynchronously, so the test waits for the toast. The game hears
        // nothing until the close button answers failed:6002.
        idleUntil(() -> toast() != null);
        assertEquals(ObraTixExceptionCode.CODE_MAP.get(ObraTixExceptionCode.E_PASSWORD_ERROR), toast());
        assertTrue(calls.isEmpty());
        click(form, IdRes.obratixTitleClose);

        awaitCall("failed:6002");
    }

    @Test
    public void emptyUserNameIsRefusedOnScreen() {
        ObraTix sdk = initialize();

        Login_RegActivity form = openLogin(sdk);
        // The empty name is caught before any request: the toast appears at once, no login call is
        // made, and backing out answers failed:6002.
        submit(form, "", "secret12");
        assertEquals("请输入用户名", toast());
        assertTrue(server.received("login").isEmpty());
        form.onBackPressed();

        awaitCall("failed:6002");
    }

    @Test
    public void authKeepsItsRealnameStateThroughAParcel() {
        ObraTixAuth auth = new ObraTixAuth();
        auth.realname_verified = 1;
        Parcel parcel = Parcel.obtain();
        auth.writeToParcel(parcel, 0);
        // Rewinds the parcel so that the creator reads from the first field.
        parcel.setDataPosition(0);

        assertEquals(1, ((ObraTixAuth) ObraTixAuth.CREATOR.createFromParcel(parcel)).realname_verified);
    }
}
