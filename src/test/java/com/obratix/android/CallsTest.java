/*
 * Drives the ObraTix calls that open no screen of their own (notifyZone, createRole, getFreeUrl,
 * the session queries, logout, pay without a zone and the resend of cached reports) against the
 * GameServer. It checks both the listener strings the game receives and the requests and reports
 * the server records. Most tests log a player in first through loginPlayer, which passes through
 * the notice and login screens. The SDK answers from its own threads, so results are waited on
 * with awaitCall or idleUntil. Static fields in SdkConfig and ObraTix are set by hand where a test
 * depends on their starting value.
 */
package com.obratix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.activity.NoticeActivity;
import com.obratix.android.api.CollectApiManager;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.callbacklistener.OrderCallbackListener;
import com.obratix.android.model.SdkConfig;
import com.obratix.android.utils.PrefsUtils;
import com.obratix.android.utils.ResourceIds;
import com.obratix.android.utils.SerializeUtils;
import com.obratix.stub.GameServer;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;

/** The ObraTix calls that open no screen, from the game's call to the listener and the stand-in */
public class CallsTest extends SdkTestBase {

    /**
     * The query part ?v=2 has to survive: the substitute URL keeps the path and query and only
     * swaps the host for server.url().
     */
    private static final String APK = "http://cdn.game.example/pkg/game.apk?v=2";

    /** Records "success:{k=v, ...}" with the bundle's values, or "failed:code" / "error:code" */
    private final CallbackListener listener = listener(bundle -> {
        // A TreeMap sorts the keys, so the recorded string does not depend on the bundle's order;
        // for example result comes before target_url, and logined before result.
        Map<String, Object> values = new TreeMap<String, Object>();
        for (String key : bundle.keySet()) {
            values.put(key, bundle.get(key));
        }
        return values.toString();
    });

    /**
     * Each pay outcome becomes a call string led by the cpOrderId, e.g. payerror:cp-1:8001, so
     * awaitCall can match both the order and its error code.
     */
    private final OrderCallbackListener orderListener = new OrderCallbackListener() {
        @Override
        public void onSuccess(String cpOrderId, String bsTradeNo) {
            calls.add("paid:" + cpOrderId);
        }

        @Override
        public void onFailed(String cpOrderId, ObraTixError error) {
            calls.add("payfailed:" + cpOrderId + ":" + error.getErrorCode());
        }

        @Override
        public void onError(String cpOrderId, ObraTixError error) {
            calls.add("payerror:" + cpOrderId + ":" + error.getErrorCode());
        }
    };

    /** initialize, then a password login through the notice and login screens; the user's token */
    private String loginPlayer(ObraTix sdk) {
        server.addUser("player1", "secret12");
        submit(openLogin(sdk), "player1", "secret12");
        awaitCall("success:");
        // The token is the access_key the SDK sent with the first user.info request this server
        // received after the login.
        return server.received("user.info").get(0).params.get("access_key");
    }

    /** Waits for the threads ObraTix started since the snapshot to end */
    private static void joinCallThreads(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joins only threads that did not exist at the snapshot and whose class is nested in
            // ObraTix (class name begins with ObraTix's name plus $); each join waits at most 20
            // seconds.
            if (!before.contains(thread) && thread.getClass().getName().startsWith(ObraTix.class.getName() + "$")) {
                thread.join(20000);
            }
        }
    }

    private static void clearZone() {
        // The chained assignment nulls all four zone fields, so a test can tell afterwards whether
        // notifyZone stored anything.
        SdkConfig.zoneId = SdkConfig.zoneName = SdkConfig.serverName = SdkConfig.serverId = null;
    }

    private void payWithoutZone(ObraTix sdk, String cpOrderId) {
        // The arguments include zone z1, yet with the SdkConfig zone cleared the tests below get
        // error 8001 through onError.
        sdk.pay(1, "gold", "Gold", "100 gold", 6, 100, cpOrderId, "r1", "Hero", "1", "z1", "Zone 1", orderListener);
    }

    /** The host points the sdk_app_api group here: the stand-in's SDKAppConfig answer, applied as the SDK does */
    private void pointAppApiHosts() throws Exception {
        com.obratix.android.api.SdkConfig.getInstance().applyFreeFlowConfig(server.appConfigJson());
        setStatic(ObraTix.class, "sessionReported", false); // a new process: its first getFreeUrl sends SDKAppConfig
    }

    @Test
    public void notifyZoneStoresTheZoneAndSendsItWithTheUsersToken() throws Exception {
        clearZone();
        ObraTix sdk = initialize();
        String token = loginPlayer(sdk);

        sdk.notifyZone("z1", "Zone 1", "Server 1", "s1");

        // notifyZone sends from a background thread, so the test waits until the server has seen
        // the request.
        idleUntil(() -> !server.received("notify.zone").isEmpty());
        Map<String, String> sent = server.received("notify.zone").get(0).params;
        assertEquals(token, sent.get("access_key"));
        assertEquals(String.valueOf(server.uidOf("player1")), sent.get("uid"));
        // Joining the four values with | checks all of them, and their pairing with the right
        // keys, in one assertion.
        assertEquals("z1|Zone 1|Server 1|s1", sent.get("zone_id") + "|" + sent.get("zone_name") + "|"
                + sent.get("server_name") + "|" + sent.get("server_id"));
        // With a user logged in, the server id is also kept in SdkConfig; the no-login test below
        // shows it stays null otherwise.
        assertEquals("s1", SdkConfig.serverId);
    }

    @Test
    public void createRoleRecordsTheRoleAndReportsIt() {
        ObraTix sdk = initialize();
        loginPlayer(sdk);

        sdk.createRole("role-7", "Hero");

        // Two separate requests are expected: createrole carries the role name, and a create_role
        // report sent with GET carries the role id and the uid.
        idleUntil(() -> !server.received("createrole").isEmpty() && !server.reports("create_role").isEmpty());
        assertEquals("Hero", server.received("createrole").get(0).params.get("role_name"));
        GameServer.Request report = server.reports("create_role").get(0);
        assertEquals("GET", report.method);
        assertEquals("role-7", report.params.get("role_id"));
        assertEquals(String.valueOf(server.uidOf("player1")), report.params.get("uid"));
    }

    @Test
    public void getFreeUrlWithoutInitializeGetsTheSubstituteUrl() throws Exception {
        pointAppApiHosts();
        SdkConfig.serverKey = null; // no app key yet, as before initialize

        ObraTix.getFreeUrl(game, APK, "10.1.2.3", "2", listener);
        // The first call has no app config yet, so it fetches SDKAppConfig before getFreeUrl; the
        // answer is result=0 with the same path and query on the server's host.
        assertEquals("success:{result=0, target_url=" + server.url() + "/pkg/game.apk?v=2}", awaitCall("success:"));
        ObraTix.getFreeUrl(game, APK, "10.1.2.3", "2", listener);
        awaitCall("success:{result=0");

        // The second call reuses the fetched config, hence one SDKAppConfig against two getFreeUrl
        // requests.
        assertEquals(1, server.received("SDKAppConfig").size());
        assertEquals(2, server.received("getFreeUrl").size());
        // The original URL goes out UTF-8 URL-encoded under the url parameter.
        assertEquals(URLEncoder.encode(APK, "UTF-8"), server.received("getFreeUrl").get(0).params.get("url"));
    }

    @Test
    public void getFreeUrlFallsBackToTheOriginalUrlAndReportsIt() throws Exception {
        initialize();
        pointAppApiHosts();
        // With freeFlow off there is no substitute: the game gets result=1 with the original URL,
        // and a free_flow report carries that URL with code 0.
        server.freeFlow = false;

        ObraTix.getFreeUrl(game, APK, "10.1.2.3", "2", listener);

        assertEquals("success:{result=1, target_url=" + APK + "}", awaitCall("success:"));
        idleUntil(() -> !server.reports("free_flow").isEmpty());
        assertEquals(APK, server.reports("free_flow").get(0).params.get("target_url"));
        assertEquals("0", server.reports("free_flow").get(0).params.get("code"));
    }

    @Test
    public void sessionQueriesAnswerFromTheCachedUser() {
        ObraTix sdk = initialize();
        sdk.getUserInfo(listener);
        // Before any login, getUserInfo fails with 3002, while isLogin still succeeds and reports
        // logined=false.
        awaitCall("failed:3002");
        sdk.isLogin(listener);
        assertEquals("success:{logined=false, result=1}", awaitCall("success:"));

        String token = loginPlayer(sdk);
        sdk.isLogin(listener);
        assertEquals("success:{logined=true, result=1}", awaitCall("success:"));
        sdk.getUserInfo(listener);
        String info = awaitCall("success:");
        // The bundle holds more entries than these, so only uid and access_token are checked; the
        // whole string is the failure message.
        assertTrue(info, info.contains("uid=" + server.uidOf("player1")) && info.contains("access_token=" + token));
        sdk.isRealNameAuth(listener);
        assertEquals("success:{isRealNameAuth=false, result=1}", awaitCall("success:"));
    }

    @Test
    public void logoutSignsOutAndTheNextLoginOpensTheForm() {
        ObraTix sdk = initialize();
        loginPlayer(sdk);

        sdk.logout(listener);
        // Logout answers through onSuccess with result=1 and a tips entry, after which isLogin
        // reports logined=false again.
        assertEquals("success:{result=1, tips=注销成功}", awaitCall("success:"));
        sdk.isLogin(listener);
        assertEquals("success:{logined=false, result=1}", awaitCall("success:"));

        sdk.login(listener);
        // With the session gone, login runs through the notice screen to the form with both the
        // login layout and the main login view shown.
        nextScreen(NoticeActivity.class);
        Login_RegActivity form = nextScreen(Login_RegActivity.class);
        assertEquals(View.VISIBLE, form.findViewById(ResourceIds.IdRes.obratixLoginLayout).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(ResourceIds.IdRes.obratixLoginMain).getVisibility());
        // As in the other flows, the closing click comes only after awaitCallerWaiting has
        // returned.
        awaitCallerWaiting();
        click(form, ResourceIds.IdRes.obratixTitleClose);
        awaitCall("failed:6002");
    }

    @Test
    public void versionChannelAndTypeAfterInitialize() {
        ObraTix sdk = initialize();

        assertEquals("1.8.2", sdk.sdkVersion());
        assertEquals("1", ObraTix.getChannelId(game));
        assertEquals("1", ObraTix.getSdkType());
    }

    @Test
    public void notifyZoneWithNobodyLoggedInStoresNothingAndPayAnswers8001() throws Exception {
        clearZone();
        ObraTix sdk = initialize();

        // Snapshot of live threads before notifyZone, so joinCallThreads waits only for threads
        // this call started; with nobody logged in there is no request to wait for.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        sdk.notifyZone("z1", "Zone 1", "Server 1", "s1");
        joinCallThreads(before);
        assertNull(SdkConfig.serverId);

        payWithoutZone(sdk, "cp-1");
        // pay fails through onError with 8001, and the pay report sent for it carries code 9000;
        // notify.zone was never sent.
        awaitCall("payerror:cp-1:8001");
        idleUntil(() -> !server.reports("pay").isEmpty());
        assertEquals("9000", server.reports("pay").get(0).params.get("code"));
        assertTrue(server.received("notify.zone").isEmpty());
    }

    @Test
    public void reportSentWhileTheServerIsDownIsSentAgainFromTheCache() throws Exception {
        clearZone();
        ObraTix sdk = initialize();
        // With the server down the pay report cannot be delivered, so it is kept in prefs under
        // collectApi_params_cache until the resend.
        server.down = true;

        payWithoutZone(sdk, "cp-2");
        awaitCall("payerror:cp-2:8001");
        idleUntil(() -> cachedReports().contains("out_trade_no=cp-2"));
        server.down = false;

        // cut the resend loop's 10-minute wait short
        Field sync = CollectApiManager.class.getDeclaredField("syncThread");
        // syncThread is a private static Thread field of CollectApiManager; interrupting it ends
        // its wait so the cached report is resent right away.
        sync.setAccessible(true);
        ((Thread) sync.get(null)).interrupt();

        idleUntil(() -> !server.reports("pay").isEmpty());
        assertEquals("cp-2", server.reports("pay").get(0).params.get("out_trade_no"));
        // Once delivered, the cp-2 report is no longer in the cache.
        assertFalse(cachedReports().contains("cp-2"));
    }

    private String cachedReports() {
        // Reads the serialized cache from prefs, deserializes it and turns the result into a
        // string that tests search for an order number.
        return String.valueOf(SerializeUtils.deserialize(PrefsUtils.getString(app, "collectApi_params_cache")));
    }
}
