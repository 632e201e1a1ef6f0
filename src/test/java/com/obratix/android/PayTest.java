/*
 * Tests walk a whole payment through ObraTix.pay for each way of paying, from the pre-pay check to
 * the string the order listener records. openCashier logs in, places the order and loads the
 * cashier page. Each test then plays the page's links through the screen's WebViewClient and feeds
 * in the answers or intents the outside apps would send. The stub marks each order paid or leaves
 * it unpaid. The payment screen queries an order with query_pay_order when it resumes, so several
 * tests pause and resume it after marking the order.
 */
package com.obratix.android;

import static com.obratix.android.utils.ResourceIds.IdRes.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.widget.CheckBox;

import com.obratix.android.activity.BaseWXEntryActivity;
import com.obratix.android.activity.PaymentActivity;
import com.obratix.android.activity.PrePayActivity;
import com.obratix.android.activity.TouristActivity;
import com.obratix.android.helper.PaymentHelper;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Each job of ObraTix.pay: the pre-pay check, the order and cashier page, and each payment way, to the order listener */
public class PayTest extends PayTestBase {

    @Test
    public void adultPaysThroughTheCashierPage() {
        String order = openCashier();
        // can_pay receives the 600 passed to pay, and add.pay.order carries the game order, both
        // amounts, the item, the sign and the uid.
        assertEquals("600", params("can_pay", 0, "money"));
        assertEquals("cp-1 600 60 Gems sign-1 " + uid, params("add.pay.order", 0,
                "out_trade_no", "money", "game_money", "item_name", "order_sign", "game_uid"));
        // Without WeChat installed, the cashier URL reports isSupportWechat=false.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.url() + "/cashier?order_no=" + order
                + "&supportSdk=alipay&version=1.8.2&isSupportWechat=false&accessKey="));
        // The success link ends the payment, and the game receives its own order number together
        // with the stub's.
        link("http://bilipaymentresult/success");
        assertEquals("paid:cp-1:" + order, awaitResult("paid:"));
    }

    @Test
    public void permittedMinorSeesTheNoticeThenTheFailureLinkEndsThePayment() {
        // A minor under the limit gets the permitted notice; after confirming, the failure link's
        // error_msg becomes the failure message.
        server.isAdult = 0;
        loginAndZone(false);
        pay(uid);
        PrePayActivity check = nextScreen(PrePayActivity.class);
        idleUntil(() -> check.findViewById(obratixPermittedMinorLayout).isShown());
        click(check, obratixBtnTipPermittedMinorComfirm);
        openPayment();
        link("http://bilipaymentresult/failure?error_msg=declined");
        assertEquals("failed:cp-1:1000:declined", awaitResult("failed:"));
    }

    /** WeChat installed, as the package manager shows it (its certificate is the WeChat SDK's own constant) */
    private void installWeChat() throws Exception {
        // The package's metadata adds the open SDK version and the pay entry class; installing the
        // package in the shadow package manager makes it visible to package lookups.
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[] {new Signature((String) cert.get(null))};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.metaData = new Bundle();
        wx.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", com.tencent.mm.opensdk.constants.Build.SDK_INT);
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.ui.Pay");
        shadowOf(app.getPackageManager()).installPackage(wx);
    }

    @Test
    public void weChatAppPaysAndTheQueryFindsTheOrderPaid() throws Exception {
        installWeChat();
        server.wxAppId = "wx-app-1";
        String order = openCashier();
        // Once WeChat is installed and an app id is set, the cashier URL turns isSupportWechat on.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("&isSupportWechat=true&"));
        link("http://quickpay_wechat/appid=wx-app-1&noncestr=n1&partnerid=p1&prepayid=pp1&sign=s1&timestamp=1700000000");
        // The link's fields reach WeChat's pay request as the extras of the started activity, with
        // the fixed package value Sign=WXPay.
        Bundle req = shadowOf(app).getNextStartedActivity().getExtras();
        assertEquals("wx-app-1 pp1 Sign=WXPay s1", String.join(" ", req.getString("_wxapi_payreq_appid"),
                req.getString("_wxapi_payreq_prepayid"), req.getString("_wxapi_payreq_packagevalue"), req.getString("_wxapi_payreq_sign")));
        server.markPaid(order);
        // WeChat answers the game's callback screen (a BaseWXEntryActivity) the way WeChat sends it
        PayResp resp = new PayResp();
        // A default PayResp goes into the bundle together with the token key; the target package
        // and class point the send at BaseWXEntryActivity in this app.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        args.targetPkgName = app.getPackageName();
        args.targetClassName = BaseWXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=wx-app-1";
        MMessageActV2.send(app, args);
        // The entry screen's arrival leads to a query for this uid and order, which finds the
        // order paid.
        nextScreen(BaseWXEntryActivity.class);
        assertEquals("paid:cp-1:" + order, awaitResult("paid:"));
        assertEquals(uid + " " + order, params("query_pay_order", 0, "uid", "order_no"));
    }

    @Test
    public void heepayGoesThroughWeixinAndTheQueryOnResume() {
        String order = openCashier();
        String query = "version=1&agent_id=a1&agent_bill_id=b1&agent_bill_time=20240101";
        // The Heepay link's query string is appended unchanged to Heepay's payment page URL.
        link("http://quickpay_heepay/" + query);
        assertEquals("https://pay.heepay.com/Payment/Index.aspx?" + query, shadowOf(web).getLastLoadedUrl());
        link("weixin://wap/pay?prepayid=pp2");
        assertEquals("weixin://wap/pay?prepayid=pp2", shadowOf(app).getNextStartedActivity().getDataString());
        server.markPaid(order);
        payment.pause().resume();
        assertEquals("paid:cp-1:" + order, awaitResult("paid:"));
    }

    @Test
    public void weChatH5OrderNeverMarkedPaidFailsAfterTheRetries() {
        openCashier();
        // mweb_url arrives URL-encoded, is loaded decoded, and is sent with a fixed Referer
        // header.
        link("http://quickpay_wechatH5/appid=wx1&mweb_url=https%3A%2F%2Fwx.example%2Fpay%3Fid%3D7");
        assertEquals("https://wx.example/pay?id=7", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://wechat-h5.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        link("weixin://wap/pay?prepayid=pp3");
        assertEquals("weixin://wap/pay?prepayid=pp3", shadowOf(app).getNextStartedActivity().getDataString());
        // The stub never marks this order paid, so the query is repeated: three queries in all
        // before failure 7002.
        payment.pause().resume();
        awaitFailure("1000", "7002");
        assertEquals(3, server.received("query_pay_order").size());
    }

    @Test
    public void withoutTheWeChatAppOnlyAToastThenBackOrCloseCancels() {
        server.wxAppId = "wx-app-1";
        openCashier();
        // Without WeChat installed, the link only shows a toast and the screen stays open. Back
        // opens a dialog whose negative button keeps the screen; the close button's dialog,
        // answered with the positive button, cancels with 6001.
        link("http://quickpay_wechat/appid=wx-app-1&noncestr=n1&partnerid=p1&prepayid=pp1&sign=s1&timestamp=1700000000");
        assertEquals("未安装微信无法进行微信支付", ShadowToast.getTextOfLatestToast());
        screen.onBackPressed();
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        click(screen, obratixTitleClose);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        awaitFailure("1000", "6001");
    }

    /** the real PayTask runs; without the Alipay app it answers at once (5000) while Robolectric's clock is under 3 s */
    @Test
    public void alipayRunsTheRealPayTaskAndItsAnswerEndsThePayment() {
        // NO_WRAP keeps the Base64 order info on one line inside the link.
        String info = "partner=\"2088\"&out_trade_no=\"" + openCashier() + "\"&total_fee=\"6.00\"";
        link("http://quickpay_alipay/?" + Base64.encodeToString(info.getBytes(), Base64.NO_WRAP));
        awaitFailure("1000", "1001");
    }


    @Test
    public void payPalPaymentIsVerifiedWithTheServer() {
        String order = openCashier();
        // The order is marked paid before PayPal's approval arrives, so the last paypal_verify
        // request carries the order, the payment id and first=1.
        Intent request = openPayPal(order);
        server.markPaid(order);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, approved(request, "PAY-1"));
        assertEquals("paid:cp-1:" + order, awaitResult("paid:"));
        int last = server.received("paypal_verify").size() - 1;
        assertEquals(order + " PAY-1 1", params("paypal_verify", last, "recharge_order_no", "payment_id", "first"));
    }

    @Test
    public void pendingPayPalOrderIsQueuedAndCheckedAgainAfterARestart() {
        String order = openCashier();
        Intent request = openPayPal(order);
        // The approval arrives while the order is unpaid, so the game gets 6008. Once the order is
        // paid, running initBsApi again, as on a restart, sends a new paypal_verify with first=0.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, approved(request, "PAY-2"));
        awaitFailure("1000", "6008");
        server.markPaid(order);
        int checks = server.received("paypal_verify").size();
        PaymentHelper.initBsApi(app);
        idleUntil(() -> server.received("paypal_verify").size() > checks);
        assertEquals(order + " PAY-2 0", params("paypal_verify", checks, "recharge_order_no", "payment_id", "first"));
    }

    @Test
    public void guestWithPayClosedUpgradesThenPaysTheSameOrder() {
        // With guestPayClosed set, the payment screen finishes itself and the upgrade screen opens
        // with the intent extra touristpay.
        server.guestPayClosed = true;
        loginAndZone(true);
        pay(uid);
        nextScreen(PrePayActivity.class);
        PaymentActivity closed = nextScreen(PaymentActivity.class);
        idleUntil(closed::isFinishing);
        TouristActivity upgrade = nextScreen(TouristActivity.class);
        assertEquals("touristpay", upgrade.getIntent().getStringExtra("intent"));
        // The upgrade binds a phone number with the code the stub sent, sets a password and agrees
        // to the terms, then passes real-name authentication.
        click(upgrade, obratixIdTouristPayUp);
        type(upgrade, obratixEditUsernameBind, "13800138000");
        click(upgrade, obratixIdBindObtain);
        idleUntil(() -> server.smsCode("13800138000") != null);
        type(upgrade, obratixEditCaptchaBind, server.smsCode("13800138000"));
        type(upgrade, obratixEditPasswordBind, "secret12");
        ((CheckBox) upgrade.findViewById(obratixIdCheckboxAgreeCustom)).setChecked(true);
        click(upgrade, obratixSubmitBind);
        idleUntil(() -> upgrade.findViewById(obratixAuthenticationLayout).isShown());
        type(upgrade, obratixEditAuthenticationName, "张三");
        type(upgrade, obratixEditAuthenticationIdNumber, "110101199001011234");
        click(upgrade, obratixAuthenticationSubmit);
        idleUntil(() -> upgrade.findViewById(authSuccessLayout).isShown());
        click(upgrade, bagamesdkAuthSuccessComfirm);
        // After the success confirm, the pre-pay check runs again, and the second add.pay.order
        // (index 1) carries the same game order, sign and uid.
        nextScreen(PrePayActivity.class);
        openPayment();
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("cp-1 sign-1 " + uid, params("add.pay.order", 1, "out_trade_no", "order_sign", "uid"));
        link("http://bilipaymentresult/success");
        assertEquals("paid:cp-1:" + server.lastOrderNo(), awaitResult("paid:"));
    }
}
