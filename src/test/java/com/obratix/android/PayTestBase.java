/*
 * Shared steps for the pay tests. They log the game in and notify a zone through the SDK's public
 * calls, call ObraTix.pay with fixed order data, and open the pre-pay and payment screens. They
 * also answer the cashier page, the dialogs and PayPal as the outside parties would. The order and
 * account listeners turn each callback into a string in the shared calls list, which the await
 * helpers read. loginAndZone sets uid and sdk, and openPayment sets payment, screen and web, so
 * the link and PayPal helpers need openPayment to have run first.
 */
package com.obratix.android;

import static com.obratix.android.utils.ResourceIds.IdRes.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.WebView;

import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.activity.NoticeActivity;
import com.obratix.android.activity.PaymentActivity;
import com.obratix.android.activity.PrePayActivity;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.callbacklistener.OrderCallbackListener;
import com.obratix.stub.GameServer;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game and host for the pay tests: login, notifyZone, ObraTix.pay, the screens and the outside apps' answers */
public abstract class PayTestBase extends SdkTestBase {

    /**
     * The uid the stub assigned at login, parsed from the login listener's string; tests pass it,
     * or a different uid, to pay.
     */
    protected int uid;
    protected ObraTix sdk;
    /**
     * The controller used to pause and resume the payment screen.
     */
    protected ActivityController<PaymentActivity> payment;
    protected PaymentActivity screen;
    protected WebView web;

    /**
     * Records each callback as a colon-joined string, e.g. "paid:cp-1:<order>" or
     * "failed:cp-1:1000:declined".
     */
    protected final OrderCallbackListener orders = new OrderCallbackListener() {
        public void onSuccess(String cpOrderId, String bsTradeNo) {
            calls.add("paid:" + cpOrderId + ":" + bsTradeNo);
        }

        public void onFailed(String cpOrderId, ObraTixError e) {
            calls.add("failed:" + cpOrderId + ":" + e.getErrorCode() + ":" + e.getErrorMessage());
        }

        public void onError(String cpOrderId, ObraTixError e) {
            calls.add("error:" + cpOrderId + ":" + e.getErrorCode());
        }
    };

    /**
     * Records a success as name:uid, e.g. "login:7"; failures and errors leave nothing in calls.
     */
    protected CallbackListener account(final String name) {
        return new CallbackListener() {
            public void onSuccess(Bundle bundle) {
                calls.add(name + ":" + bundle.getString("uid"));
            }

            public void onFailed(ObraTixError e) {
            }

            public void onError(ObraTixError e) {
            }
        };
    }

    /** initialize, login (an account's password, or the guest's) and notifyZone through the SDK's own calls */
    protected void loginAndZone(boolean guest) {
        server.addUser("player1", "secret12");
        sdk = initialize();
        sdk.login(account("login"));
        // The login passes the notice screen first and then the form; typing waits until the game
        // thread is blocked on the form.
        nextScreen(NoticeActivity.class);
        Login_RegActivity form = nextScreen(Login_RegActivity.class);
        awaitCallerWaiting();
        if (!guest) {
            type(form, obratixEditUsernameLogin, "player1");
            type(form, obratixEditPasswordLogin, "secret12");
        }
        click(form, guest ? obratixTextviewLoginToursitLogin : obratixButtonLogin);
        // substring(6) skips the "login:" prefix, e.g. "login:7" gives 7.
        uid = Integer.parseInt(awaitCall("login:").substring(6));
        sdk.notifyZone("z1", "Zone 1", "Server 1", "s1");
        // notify.zone is sent asynchronously, so this waits until the stub has received it, before
        // any pay call.
        idleUntil(() -> !server.received("notify.zone").isEmpty());
    }

    /** ObraTix.pay as the game calls it: its first argument is the uid, its 12th the order sign */
    protected void pay(int payUid) {
        // Fixed order data: money 600, game money 60, game order cp-1 and sign sign-1, reported to
        // the orders listener.
        sdk.pay(payUid, "player1", "role1", "z1", 600, 60, "cp-1", "Gems", "60 gems", "ext", "http://game/notify", "sign-1", orders);
    }

    /** the payment screen the pre-pay screen hands on to, once the game thread waits for it */
    protected void openPayment() {
        awaitCallerWaiting();
        // A one-element array lets the polling lambda store the intent, because a lambda can only
        // capture effectively final locals.
        Intent[] intent = new Intent[1];
        idleUntil(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Robolectric records started activities without launching them, so the screen is built
        // from the captured intent; setup runs it through create, start and resume.
        payment = Robolectric.buildActivity(PaymentActivity.class, intent[0]).setup();
        screen = payment.get();
        web = (WebView) screen.findViewById(obratixWebView);
    }

    protected void toPayment(int payUid) {
        pay(payUid);
        nextScreen(PrePayActivity.class);
        openPayment();
    }

    /** an adult account's payment screen with its cashier page loaded; returns the order number */
    protected String openCashier() {
        loginAndZone(false);
        toPayment(uid);
        // The order number is read only after the cashier URL has loaded, since the order is
        // placed before that page opens.
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        return server.lastOrderNo();
    }

    /** the page's link, handed to the screen's own WebViewClient */
    protected void link(String url) {
        // The screen's WebViewClient must claim the link by returning true, and the idle then runs
        // whatever the client posted.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void answerDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** waits for the order listener, letting the screen's delayed closing run */
    protected String awaitResult(String prefix) {
        // Each pass advances the main looper 100 ms and sleeps 10 ms of real time, for up to 20 s,
        // until any call is recorded; delayed closing steps run on the way.
        for (long end = System.currentTimeMillis() + 20000; calls.isEmpty() && System.currentTimeMillis() < end; sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return awaitCall(prefix);
    }

    /** the game's failure code, and the screen's own code in the pay report */
    protected void awaitFailure(String gameCode, String reportCode) {
        assertTrue(awaitResult("failed:").startsWith("failed:cp-1:" + gameCode + ":"));
        // The pay report can arrive after the game's answer, so this polls for one whose code
        // parameter matches.
        idleUntil(() -> server.reports("pay").stream().anyMatch(r -> reportCode.equals(r.params.get("code"))));
    }

    protected String params(String endpoint, int index, String... names) {
        GameServer.Request request = server.received(endpoint).get(index);
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            // Named parameters are joined by spaces in the order given; a missing one appears as
            // null, e.g. "600 null".
            text.append(request.params.get(name)).append(' ');
        }
        return text.toString().trim();
    }

    /** PayPal's PaymentActivity, opened by the page's link */
    protected Intent openPayPal(String order) {
        // clientId is c followed by the order number, and the subject's %20 reaches PayPal as a
        // space.
        link("http://quickpay_paypal/amount=6.00&cry=USD&subject=60%20gems&clientId=c" + order + "&rechargeOrderNo=" + order);
        // The link starts PayPalService and then PayPal's screen for a result, whose payment extra
        // is checked for amount, currency and description.
        assertEquals(PayPalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        org.json.JSONObject cash = ((PayPalPayment) request.getParcelableExtra("com.paypal.android.sdk.payment")).toJSONObject();
        assertEquals("6.00 USD 60 gems", cash.optString("amount") + " " + cash.optString("currency_code") + " "
                + cash.optString("short_description"));
        return request;
    }

    /** PayPal's answer for an approved payment (its confirmation crosses as a Parcel) */
    protected Intent approved(Intent request, String paymentId) {
        Parcel parcel = Parcel.obtain();
        // Fields go in the order PaymentConfirmation.CREATOR reads them: the string live, the
        // original payment, then the proof's class name and its five strings, the last of which is
        // null.
        parcel.writeString("live");
        parcel.writeParcelable(request.getParcelableExtra("com.paypal.android.sdk.payment"), 0);
        parcel.writeString(ProofOfPayment.class.getName());
        for (String value : new String[] {"approved", paymentId, "2024-01-01T00:00:00Z", "sale", null}) {
            parcel.writeString(value);
        }
        // Rewinding lets the creator read from the first field.
        parcel.setDataPosition(0);
        Object confirmation = PaymentConfirmation.CREATOR.createFromParcel(parcel);
        return new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation", (PaymentConfirmation) confirmation);
    }
}
