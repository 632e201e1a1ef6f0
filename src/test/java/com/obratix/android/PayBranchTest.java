/*
 * Tests the ways ObraTix.pay ends without a payment, plus one case where an odd order number and
 * message must pass through whole. Each test uses PayTestBase's steps to log in, reach the pre-pay
 * and payment screens and answer the cashier page's links. It then checks the failure string the
 * order listener recorded, the code in the stub's pay report, or that no add.pay.order request was
 * sent.
 */
package com.obratix.android;

import static com.obratix.android.utils.ResourceIds.IdRes.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.obratix.android.activity.PaymentActivity;
import com.obratix.android.activity.PrePayActivity;
import com.obratix.android.api.ObraTixExceptionCode;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** ObraTix.pay's branches: the minor limit, a foreign uid, nobody logged in, a refused order, a failed order, a bad Alipay answer, a PayPal cancel, an order number and a message that JSON must quote */
public class PayBranchTest extends PayTestBase {

    @Test
    public void alipayAnswerWithABadSignatureFails() throws Exception {
        openCashier();
        // Reaches the screen's private messageHandler by reflection and posts a message with what
        // 1 carrying an Alipay-style result with a made-up signature; the test expects game code
        // 1000 and report code 1001.
        Field handler = PaymentActivity.class.getDeclaredField("messageHandler");
        handler.setAccessible(true);
        Message.obtain((Handler) handler.get(screen), 1, "resultStatus={9000};memo={};"
                + "result={partner=\"2088\"&success=\"true\"&sign_type=\"RSA\"&sign=\"c2lnbg==\"}").sendToTarget();
        awaitFailure("1000", "1001");
    }

    @Test
    public void payPalCancelAnswers6002() {
        Intent request = openPayPal(openCashier());
        // PayPal's screen comes back with RESULT_CANCELED and no data, which ends as report code
        // 6002.
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        awaitFailure("1000", "6002");
    }

    @Test
    public void minorOverTheLimitIsStopped() {
        // A minor over the limit sees the unpermitted-minor notice; confirming it fails with
        // 500027 before any order is placed.
        server.isAdult = 0;
        server.minorLimit = true;
        loginAndZone(false);
        pay(uid);
        PrePayActivity check = nextScreen(PrePayActivity.class);
        idleUntil(() -> check.findViewById(obratixUnpermittedMinorLayout).isShown());
        awaitCallerWaiting();
        click(check, obratixBtnTipUnpermittedMinorComfirm);
        awaitFailure("1000", "500027");
        assertTrue(server.received("add.pay.order").isEmpty());
    }

    @Test
    public void uidOtherThanTheLoggedInOneAnswers7005() {
        loginAndZone(false);
        // Paying for a uid one above the logged-in one fails with 7005 and sends no order request.
        toPayment(uid + 1);
        assertTrue(awaitCall("failed:").startsWith("failed:cp-1:7005:"));
        assertTrue(server.received("add.pay.order").isEmpty());
    }

    @Test
    public void nobodyLoggedInAnswers3002() {
        loginAndZone(false);
        sdk.logout(account("logout"));
        awaitCall("logout");
        toPayment(uid);
        // After logout the payment screen shows a dialog, and its positive button ends the payment
        // with 3002.
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(awaitCall("failed:").startsWith("failed:cp-1:3002:"));
    }

    @Test
    public void orderSignRefusedAnswersMinus5WithItsMessage() {
        // When the stub refuses the order sign, the game gets -5 with the mapped message, and a
        // toast shows the code as well.
        server.badOrderSign = true;
        loginAndZone(false);
        toPayment(uid);
        assertEquals("failed:cp-1:-5:" + ObraTixExceptionCode.CODE_MAP.get(ObraTixExceptionCode.E_ORDER_SIGN_INVALID), awaitCall("failed:"));
        assertEquals("下单失败-5", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderTheServerMarkedFailedEndsAtTheFirstQuery() {
        String order = openCashier();
        // The Heepay link and then the weixin link send the user out of the app. The order is
        // marked failed before the screen pauses and resumes, and the single query on resume ends
        // the payment with 7001.
        link("http://quickpay_heepay/version=1&agent_id=a1&agent_bill_id=b1&agent_bill_time=20240101");
        link("weixin://wap/pay?prepayid=pp2");
        server.markFailed(order);
        payment.pause().resume();
        awaitFailure("1000", "7001");
        assertEquals(1, server.received("query_pay_order").size());
    }

    @Test
    public void orderNumberWithSpacesAndMessageWithACommaReachTheGameWhole() {
        loginAndZone(false);
        // A game order number containing spaces comes back whole in the paid string, next to the
        // stub's own order number.
        sdk.pay(uid, "player1", "role1", "z1", 600, 60, "SHOP 2024 A", "Gems", "60 gems", "ext", "http://game/notify", "sign-1", orders);
        nextScreen(PrePayActivity.class);
        openPayment();
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        link("http://bilipaymentresult/success");
        assertEquals("paid:SHOP 2024 A:" + server.lastOrderNo(), awaitResult("paid:"));
        toPayment(uid);
        // The error_msg is URI-encoded and contains a comma; the game receives it decoded and
        // unchanged.
        link("http://bilipaymentresult/failure?error_msg=" + Uri.encode("余额不足,请换卡"));
        assertEquals("failed:cp-1:1000:余额不足,请换卡", awaitResult("failed:"));
    }
}
