package com.obratix.stub;

// Stand-in for the game's account, pay and report server, which is not rebuilt here. A plain HTTP
// server on 127.0.0.1 that answers every endpoint ObraTixApi and CollectApi call, in the wire format
// described at the top of ObraTixApi. All state (users, tokens, SMS and image captchas, RSA hashes,
// orders, coupons) lives in memory and every answer is computed from the request and that state.
// Pay orders stay unpaid unless a test's own call (markPaid / markFailed) changes them; the server
// never pays by itself. The public fields are the knobs a test may set; reset() restores them.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    // ---------------------------------------------------------------- knobs (reset() restores them)

    /** true: every request (HEAD too) gets 503 and nothing is recorded */
    public volatile boolean down;
    /** endpoints that get 503 (unreachable) while the rest of the server answers */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** config answer: agreement_status, config_realname, config_login_realname, switch.guest_update_realname_verified */
    public volatile int agreementStatus, realname, loginRealname, guestUpgradeRealname;
    /** config_tourist_register / config_namepwd_register; 0 also makes tourist.login (-900) / regV3 refuse */
    public volatile int touristRegister, namePwdRegister;
    public volatile String gameName, cpName;
    /** login / tourist.login / session.renew answer 500001 until the account is activated with seal.bind */
    public volatile boolean requireActivation;
    /** realname_auth refuses every submission (500029) */
    public volatile boolean refuseRealname;
    /** tourist.login wants a correct image captcha (-105 otherwise) */
    public volatile boolean guestCaptcha;
    /** account.sms.sendCaptcha wants the image captcha on every send (it does anyway from the 3rd send per tel in 10 min) */
    public volatile boolean captchaDue;
    /** book.game.coupon offers one coupon per uid */
    public volatile boolean offerCoupon;
    /** add.pay.order: -15 for guests / -5 for every order */
    public volatile boolean guestPayClosed, badOrderSign;
    /** can_pay: is_adult for accounts without a real-name record; minorLimit: minors get 500027 */
    public volatile int isAdult;
    public volatile boolean minorLimit;
    /** h5_paid_download sent with login / user.info when 0 or 1 (signed with the game key); -1: absent */
    public volatile int paidDownload;
    /** notice.list: type 1 text, 2 image (image_url points at /img/notice.png here) */
    public volatile int hasNotice, openLogin, noticeType;
    public volatile String noticeTitle, noticeContent;
    /** getFreeUrl answers data only when true */
    public volatile boolean freeFlow;
    /** add.pay.order wx_appid */
    public volatile String wxAppId;
    /** seal.bind accepts each of these codes once */
    public final Set<String> activationCodes = ConcurrentHashMap.newKeySet();

    /** One received request, query decoded; endpoint is the api name, "report/<actionname>", "img" or "cashier" */
    public static class Request {
        public final String method, path, endpoint;
        public final Map<String, String> params;
        /** the answer body (text answers only) */
        public volatile String answer;

        Request(String method, String path, String endpoint, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.endpoint = endpoint;
            this.params = Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    // ---------------------------------------------------------------- state

    private static class User {
        int uid;
        String login, nickname, password, udid, realName;
        boolean guest, activated, couponUsed;
        int adult = -1;
    }

    private static class Order {
        String no, money, outTradeNo, paymentId;
        int uid;
        int status; // 0 unpaid, 1 paid, 2 failed
    }

    /** A refused request: answered {"code":code,"message":message} */
    private static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Set<String> COMMON = new HashSet<String>(Arrays.asList("app_id", "game_id", "channel_id",
            "platform", "sdk_ver", "version", "udid", "ts", "original_domain", "domain", "domain_switch_count", "sign"));
    private static final long DAY = 24L * 3600 * 1000;
    private static final String TEL = "\\d{5,15}";

    private final String gameKey, appKey;
    private final SecureRandom random = new SecureRandom();
    private KeyPair rsa;
    private HttpServer http;
    private ExecutorService executor;

    private final List<Request> log = new ArrayList<Request>();
    private final Map<String, User> byLogin = new HashMap<String, User>();
    private final Map<Integer, User> byUid = new HashMap<Integer, User>();
    private final Map<String, User> guestByUdid = new HashMap<String, User>();
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    private final Map<String, Long> rsaHashes = new HashMap<String, Long>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, LinkedList<Long>> smsSends = new HashMap<String, LinkedList<Long>>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final Set<String> usedActivationCodes = new HashSet<String>();
    private final Map<String, Order> orders = new HashMap<String, Order>();
    private String lastCaptcha, lastOrderNo;
    private int nextUid;

    /**
     * @param gameKey ObraTix.initialize's gameKey (model.SdkConfig.appKey): signs h5_paid_download
     * @param appKey  ObraTix.initialize's appkey (model.SdkConfig.serverKey): the request sign key
     */
    public GameServer(String gameKey, String appKey) {
        this.gameKey = gameKey == null ? "" : gameKey;
        this.appKey = appKey == null ? "" : appKey;
        reset();
    }

    /** Forgets every user, token, code, order and request, and sets every knob back to its default */
    public synchronized void reset() {
        down = requireActivation = refuseRealname = guestCaptcha = captchaDue = offerCoupon = false;
        guestPayClosed = badOrderSign = minorLimit = false;
        freeFlow = true;
        agreementStatus = realname = loginRealname = hasNotice = 0;
        guestUpgradeRealname = touristRegister = namePwdRegister = isAdult = openLogin = noticeType = 1;
        paidDownload = -1;
        gameName = "Stub Game";
        cpName = "Stub CP";
        noticeTitle = noticeContent = wxAppId = "";
        activationCodes.clear();
        failing.clear();
        synchronized (log) {
            log.clear();
        }
        for (Map<?, ?> map : Arrays.asList(byLogin, byUid, guestByUdid, tokens, rsaHashes, smsCodes, smsSends,
                captchas, orders)) {
            map.clear();
        }
        usedActivationCodes.clear();
        lastCaptcha = lastOrderNo = null;
        nextUid = 100001;
    }

    /** Binds 127.0.0.1 on a free port; a new RSA key pair encrypts the login passwords */
    public GameServer start() throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024, random);
            rsa = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** What obratix-config.ini must hold so that every host group starts with this server */
    public String configFileJson() {
        try {
            return config(false).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SDKAppConfig answer: its free-flow lists point the sdk_app_api group (getFreeUrl) here */
    public String appConfigJson() {
        try {
            return appConfig().toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject appConfig() throws JSONException {
        return ok().put("data", obj("free_flow_android_https", 0, "free_flow_http_list", url()));
    }

    // ---------------------------------------------------------------- test helpers

    public List<Request> requests() {
        synchronized (log) {
            return new ArrayList<Request>(log);
        }
    }

    public List<Request> received(String endpoint) {
        List<Request> found = new ArrayList<Request>();
        for (Request r : requests()) {
            if (r.endpoint.equals(endpoint)) {
                found.add(r);
            }
        }
        return found;
    }

    /** The reports received with this actionname */
    public List<Request> reports(String actionName) {
        return received("report/" + actionName);
    }

    /** Registers an account (login name and nickname uname); returns its uid */
    public synchronized int addUser(String uname, String password) {
        return newUser(uname, uname, password).uid;
    }

    /** The uid of a login name (a phone account's login name is its tel), 0 if none */
    public synchronized int uidOf(String login) {
        User user = byLogin.get(login);
        return user == null ? 0 : user.uid;
    }

    /** A new access_key for the account, as another app signed in to the same account system holds one */
    public synchronized String newSession(int uid) {
        String token = randomHex(16);
        tokens.put(token, uid);
        return token;
    }

    /** Ends every session of the account (a sign-out elsewhere): its access_keys answer -101 from now on */
    public synchronized void endSessions(int uid) {
        tokens.values().removeIf(owner -> owner == uid);
    }

    /** The SMS code last issued for this tel (null if none) */
    public synchronized String smsCode(String tel) {
        return smsCodes.get(tel);
    }

    /** The text of the image captcha last served */
    public synchronized String captchaText() {
        return lastCaptcha;
    }

    public synchronized String lastOrderNo() {
        return lastOrderNo;
    }

    public synchronized void markPaid(String orderNo) {
        order(orderNo).status = 1;
    }

    public synchronized void markFailed(String orderNo) {
        order(orderNo).status = 2;
    }

    private Order order(String orderNo) {
        Order order = orders.get(orderNo);
        if (order == null) {
            throw new IllegalArgumentException("no order " + orderNo);
        }
        return order;
    }

    // ---------------------------------------------------------------- HTTP

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (down) {
                send(ex, Reply.text(503, "text/plain", "down"));
                return;
            }
            URI uri = ex.getRequestURI();
            Map<String, String> params = parseQuery(uri.getRawQuery());
            Request request = new Request(ex.getRequestMethod(), uri.getPath(), endpointOf(uri.getPath(), params),
                    params);
            if (failing.contains(request.endpoint)) {
                send(ex, Reply.text(503, "text/plain", "down"));
                return;
            }
            Reply reply = Reply.text(200, "text/plain", "");
            if (!"HEAD".equals(request.method)) {
                try {
                    synchronized (this) {
                        reply = route(request, ex.getRemoteAddress().getAddress().getHostAddress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = Reply.text(500, "text/plain", String.valueOf(e));
                }
            }
            if (!reply.type.startsWith("image/")) {
                request.answer = new String(reply.body, StandardCharsets.UTF_8);
            }
            synchronized (log) {
                log.add(request);
            }
            Matcher code = Pattern.compile("^\\{\"code\":(-?\\d+)").matcher(request.answer == null ? "" : request.answer);
            System.out.println("stub-server: " + request.method + " " + request.path + summary(params) + " -> "
                    + reply.status + (code.find() ? " code " + code.group(1) : ""));
            send(ex, reply);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean empty = "HEAD".equals(ex.getRequestMethod()) || reply.body.length == 0;
        ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new TreeMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String endpointOf(String path, Map<String, String> params) {
        if (path.startsWith("/api/")) {
            return path.substring(path.startsWith("/api/client/") ? "/api/client/".length() : "/api/".length());
        } else if (path.startsWith("/img/")) {
            return "img";
        } else if (path.equals("/cashier")) {
            return "cashier";
        }
        return params.containsKey("actionname") ? "report/" + params.get("actionname") : path;
    }

    /** The params a log line shows: the call's own ones, passwords masked, values cut short */
    private static String summary(Map<String, String> params) {
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!COMMON.contains(e.getKey())) {
                String value = e.getKey().equals("pwd") ? "***" : e.getValue();
                line.append(' ').append(e.getKey()).append('=')
                        .append(value.length() > 24 ? value.substring(0, 24) + "…" : value);
            }
        }
        return line.toString();
    }

    /** The sign ObraTixHttpQueryMap computes, over every param but sign */
    static String sign(Map<String, String> params, String key) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (!e.getKey().equals("sign")) {
                String value = URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8).replace("+", "%20")
                        .replace("*", "%2A").replace("%7E", "~").replace("!", "%21").replace("(", "%28")
                        .replace(")", "%29").replace("'", "%27");
                query.append(query.length() > 0 ? "&" : "").append(e.getKey().toLowerCase(Locale.US))
                        .append('=').append(value);
            }
        }
        return md5(query + key);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Request r, String remoteIp) throws Exception {
        Map<String, String> p = r.params;
        if (r.path.startsWith("/api/")) {
            // the free-flow calls (/api/<name>, sdk_app_api group) also come before initialize, signed with no key
            boolean appApi = !r.path.startsWith("/api/client/") && sign(p, "").equals(p.get("sign"));
            if (!appApi && !sign(p, appKey).equals(p.get("sign"))) {
                return json(err(-3, "sign error"));
            } else if (r.endpoint.equals("captcha")) {
                return captchaImage(p.get("udid"));
            }
            try {
                return json(api(r.endpoint, p, remoteIp));
            } catch (Refused e) {
                return json(err(e.code, e.getMessage()));
            }
        } else if (r.endpoint.equals("img")) {
            boolean notice = r.path.contains("notice");
            return new Reply(200, "image/png", png(notice ? 240 : 64, notice ? 120 : 64, notice ? 0x3366cc : 0xcc9933, ""));
        } else if (r.endpoint.equals("cashier")) {
            Order order = orders.get(p.get("order_no"));
            return Reply.text(order == null ? 404 : 200, "text/html; charset=utf-8", "<html><body><p>order "
                    + (order == null ? "unknown" : order.no + " money " + order.money + " status " + order.status)
                    + "</p></body></html>");
        }
        return r.endpoint.startsWith("report/") ? Reply.text(200, "text/plain", "ok")
                : Reply.text(404, "text/plain", "not found");
    }

    private JSONObject api(String endpoint, Map<String, String> p, String remoteIp) throws Exception {
        switch (endpoint) {
            case "config": case "initConfig": return config(true);
            case "activate": case "notify.zone": case "createrole": return ok();
            case "rsa": return rsaAnswer(ok(), "rsa_key");
            case "newRsa": return rsaAnswer(ok(), "publickey");
            case "login": return login(p);
            case "user.info": return userInfo(p);
            case "session.renewal": return renew(p, false);
            case "session.renew": return renew(p, true);
            case "tourist.login": return touristLogin(p);
            case "bind.account": return bindAccount(p);
            case "account.sms.sendCaptcha": return sendSms(p);
            case "check.tel": return checkTel(p);
            case "reset.pwd": return resetPassword(p);
            case "reg.tel": return registerTel(p);
            case "regV3": return registerName(p);
            case "seal.bind": return activateAccount(p);
            case "realname_auth": return realnameAuth(p);
            case "country.list": return countryList();
            case "notice.list": return notice();
            case "book.game.coupon": return coupon(p);
            case "receive.game.coupon": return receiveCoupon(p);
            case "can_pay": return canPay(p);
            case "add.pay.order": return addOrder(p);
            case "query_pay_order": return queryOrder(p);
            case "paypal_verify": return paypalVerify(p);
            case "getFreeUrl": return freeUrl(p, remoteIp);
            case "SDKAppConfig": return appConfig();
            default: return err(-404, "unknown api");
        }
    }

    private static Reply json(JSONObject body) {
        return Reply.text(200, "application/json; charset=utf-8", body.toString());
    }

    private static JSONObject obj(Object... keyValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        return json;
    }

    private static JSONObject ok() throws JSONException {
        return obj("code", 0, "message", "ok");
    }

    private static JSONObject err(int code, String message) throws JSONException {
        return obj("code", code, "message", message);
    }

    private static void require(boolean condition, int code, String message) throws Refused {
        if (!condition) {
            throw new Refused(code, message);
        }
    }

    private static String param(Map<String, String> p, String key) {
        return p.getOrDefault(key, "").trim();
    }

    // ---------------------------------------------------------------- config

    /** The config answer (answer=true) or the config file: the host keys point every group here */
    private JSONObject config(boolean answer) throws JSONException {
        JSONObject c = obj("config_https", 0, "config_login_android_https", 0, "config_pay_android_https", 0,
                "http_list", url(), "config_login_http", url(), "config_pay_http", url(),
                "config_gameinfoc", url() + "/log", "game_name", gameName, "cp_name", cpName,
                "agreement_status", agreementStatus, "config_realname", realname,
                "config_login_realname", loginRealname, "config_tourist_register", touristRegister,
                "config_namepwd_register", namePwdRegister);
        if (answer) {
            c.put("code", 0).put("timestamp", System.currentTimeMillis());
            c.put("switch", obj("android_limit_request", new JSONArray(),
                    "guest_update_realname_verified", guestUpgradeRealname, "userinfo_switch_count", 1,
                    "login_switch_cache_count", -1, "login_switch_nocache_count", -1,
                    "config_init_timeout", 5000, "config_init_switch_times", 1,
                    "config_login_timeout", 5000, "config_login_switch_times", 1));
            c.put("captcha", obj("android_skip_once_enable", 0, "captcha_url", ""));
            c.put("channelConfig", obj("readCache", false, "version", "1.5.4", "coverCache", new JSONObject()));
            c.put("error_code", new JSONObject());
        }
        return c;
    }

    // ---------------------------------------------------------------- accounts

    private User newUser(String login, String nickname, String password) {
        User user = new User();
        user.uid = nextUid++;
        user.login = login;
        user.nickname = nickname;
        user.password = password;
        byUid.put(user.uid, user);
        if (login != null) {
            byLogin.put(login, user);
        }
        return user;
    }

    /** The user of an access_key; -101 for an unknown one */
    private User byToken(Map<String, String> p) throws Refused {
        Integer uid = tokens.get(param(p, "access_key"));
        require(uid != null, -101, "not logged in");
        return byUid.get(uid);
    }

    private User byUid(Map<String, String> p) {
        try {
            return byUid.get(Integer.valueOf(param(p, "uid")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /** A new token for the user: code 0, or 500001 while activation is required and missing */
    private JSONObject session(User user) throws JSONException {
        String token = randomHex(16);
        tokens.put(token, user.uid);
        JSONObject answer = requireActivation && !user.activated ? err(500001, "account not activated") : ok();
        answer.put("uid", String.valueOf(user.uid)).put("access_key", token)
                .put("expires", System.currentTimeMillis() + 30 * DAY);
        return paidDownloadFields(answer, user);
    }

    /** timestamp and requestId; h5_paid_download and its sign (FormHelper.createSign's rule) when set */
    private JSONObject paidDownloadFields(JSONObject answer, User user) throws JSONException {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String requestId = randomHex(8);
        answer.put("timestamp", timestamp).put("requestId", requestId);
        int paid = paidDownload;
        if (paid == 0 || paid == 1) {
            answer.put("h5_paid_download", paid)
                    .put("h5_paid_download_sign", md5(paid + requestId + timestamp + user.uid + gameKey));
        }
        return answer;
    }

    /** rsa / newRsa: PEM public key under keyField, a fresh hash remembered for 5 minutes, timestamp (s) */
    private JSONObject rsaAnswer(JSONObject answer, String keyField) throws JSONException {
        String hash = randomHex(8);
        rsaHashes.put(hash, System.currentTimeMillis());
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'})
                .encodeToString(rsa.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----";
        return answer.put(keyField, pem).put("hash", hash).put("timestamp", System.currentTimeMillis() / 1000);
    }

    /** Decrypts pwd and strips the hash this server issued; null when it fails or the hash is unknown or stale */
    private String decryptPassword(String pwd) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            String plain = new String(cipher.doFinal(Base64.getDecoder().decode(pwd)), StandardCharsets.UTF_8);
            Long issued = plain.length() < 16 ? null : rsaHashes.remove(plain.substring(0, 16));
            return issued == null || System.currentTimeMillis() - issued > 5 * 60 * 1000 ? null : plain.substring(16);
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        String password = decryptPassword(p.getOrDefault("pwd", ""));
        if (password == null) {
            // -662: the SDK encrypts again with the key and hash carried in this answer
            return rsaAnswer(err(-662, "password encryption expired"), "rsa_key");
        }
        User user = byLogin.get(param(p, "username"));
        require(user != null, 500003, "user does not exist");
        require(user.password.equals(password), 500002, "wrong password");
        return session(user);
    }

    private JSONObject userInfo(Map<String, String> p) throws Exception {
        User user = byToken(p);
        return paidDownloadFields(ok().put("uid", String.valueOf(user.uid))
                .put("uname", user.nickname != null ? user.nickname : "guest_" + user.uid)
                .put("face", url() + "/img/face.png").put("s_face", url() + "/img/face_s.png")
                .put("is_bind", !requireActivation || user.activated ? 1 : 0)
                .put("realname_verified", user.realName != null ? 1 : 0), user);
    }

    /** session.renewal (refresh) / session.renew: a new token replaces the old one */
    private JSONObject renew(Map<String, String> p, boolean allowUnactivated) throws Exception {
        User user = byToken(p);
        require(allowUnactivated || !requireActivation || user.activated, 500001, "account not activated");
        tokens.remove(param(p, "access_key"));
        return session(user);
    }

    /** tourist.login: the guest of this device (udid), created on its first login */
    private JSONObject touristLogin(Map<String, String> p) throws Exception {
        require(touristRegister != 0, -900, "guest login closed");
        require(!guestCaptcha || captchaOk(p), -105, "captcha needed");
        User guest = guestByUdid.get(param(p, "udid"));
        if (guest == null) {
            guest = newUser(null, null, null);
            guest.guest = true;
            guest.udid = param(p, "udid");
            guestByUdid.put(guest.udid, guest);
        }
        return session(guest);
    }

    /** bind.account: the guest of access_key becomes a phone account (login name = tel), keeping its uid */
    private JSONObject bindAccount(Map<String, String> p) throws Exception {
        User guest = byToken(p);
        String tel = param(p, "tel");
        require(guest.guest, -400, "not a guest account");
        require(tel.matches(TEL), 500015, "invalid phone number");
        require(!byLogin.containsKey(tel), 500016, "phone number already registered");
        useSms(tel, p);
        require(param(p, "pwd").length() >= 6, 500006, "password too short");
        guest.guest = false;
        guest.login = guest.nickname = tel;
        guest.password = param(p, "pwd");
        byLogin.put(tel, guest);
        guestByUdid.remove(guest.udid);
        return ok();
    }

    // ---------------------------------------------------------------- SMS and image captcha

    /** The SMS code (param captcha) must be the one issued for tel; -105 otherwise */
    private void checkSms(String tel, Map<String, String> p) throws Refused {
        String issued = smsCodes.get(tel);
        require(issued != null && issued.equals(param(p, "captcha")), -105, "wrong SMS code");
    }

    /** As checkSms, and the code is used up */
    private void useSms(String tel, Map<String, String> p) throws Refused {
        checkSms(tel, p);
        smsCodes.remove(tel);
    }

    /** A correct image captcha (param captcha) for this device (udid) is used up */
    private boolean captchaOk(Map<String, String> p) {
        String issued = captchas.get(param(p, "udid"));
        return issued != null && issued.equalsIgnoreCase(param(p, "captcha"))
                && captchas.remove(param(p, "udid")) != null;
    }

    /** account.sms.sendCaptcha: type "1" is for a password reset (the tel must be registered) */
    private JSONObject sendSms(Map<String, String> p) throws Exception {
        String tel = param(p, "tel");
        require(tel.matches(TEL), 500015, "invalid phone number");
        require(!"1".equals(param(p, "type")) || byLogin.containsKey(tel), 500019, "user does not exist");
        long now = System.currentTimeMillis();
        LinkedList<Long> sends = smsSends.computeIfAbsent(tel, k -> new LinkedList<Long>());
        sends.removeIf(t -> now - t > 10 * 60 * 1000);
        require(!captchaDue && sends.size() < 2 || captchaOk(p), -105, "captcha needed");
        sends.add(now);
        smsCodes.put(tel, String.format("%06d", random.nextInt(1000000)));
        return ok();
    }

    private Reply captchaImage(String udid) throws IOException {
        lastCaptcha = String.format("%04d", random.nextInt(10000));
        captchas.put(udid == null ? "" : udid.trim(), lastCaptcha);
        return new Reply(200, "image/png", png(100, 40, 0xf0f0f0, lastCaptcha));
    }

    private JSONObject checkTel(Map<String, String> p) throws Exception {
        checkSms(param(p, "tel"), p);
        require(param(p, "pwd").length() >= 6, 500006, "password too short");
        return ok();
    }

    private JSONObject resetPassword(Map<String, String> p) throws Exception {
        String tel = param(p, "tel");
        User user = byLogin.get(tel);
        require(user != null, 500019, "user does not exist");
        require(param(p, "pwd").length() >= 6, 500006, "password too short");
        require(!param(p, "pwd").equals(user.password), 500023, "new password equals the old one");
        useSms(tel, p);
        user.password = param(p, "pwd");
        return ok();
    }

    /** reg.tel: the tel becomes the login name, uname is the nickname */
    private JSONObject registerTel(Map<String, String> p) throws Exception {
        String tel = param(p, "tel");
        String nickname = param(p, "uname").isEmpty() ? tel : param(p, "uname");
        require(tel.matches(TEL), 500015, "invalid phone number");
        require(!byLogin.containsKey(tel), 500016, "phone number already registered");
        require(nickname.length() <= 20, 500021, "nickname too long");
        for (User other : byUid.values()) {
            require(!nickname.equals(other.nickname), 500022, "nickname taken");
        }
        require(param(p, "pwd").length() >= 6, 500006, "password too short");
        useSms(tel, p);
        return ok().put("uid", newUser(tel, nickname, param(p, "pwd")).uid);
    }

    /** regV3: login name + image captcha + password */
    private JSONObject registerName(Map<String, String> p) throws Exception {
        String uname = param(p, "uname");
        require(namePwdRegister != 0, -400, "registration closed");
        require(uname.matches("\\S+"), 500007, "invalid user name");
        require(uname.length() <= 20, 500005, "user name too long");
        require(!byLogin.containsKey(uname), 500008, "user name exists");
        require(param(p, "pwd").length() >= 6, 500006, "password too short");
        require(captchaOk(p), -105, "wrong captcha");
        return ok().put("uid", newUser(uname, uname, param(p, "pwd")).uid);
    }

    /** seal.bind: an activation code from activationCodes, each usable once */
    private JSONObject activateAccount(Map<String, String> p) throws Exception {
        User user = byToken(p);
        String code = param(p, "activation");
        require(!user.activated, 500012, "already activated");
        require(!usedActivationCodes.contains(code), 500011, "activation code already used");
        require(activationCodes.remove(code), 500010, "invalid activation code");
        usedActivationCodes.add(code);
        user.activated = true;
        return ok();
    }

    /** realname_auth: records the name; the id card's birth date decides is_adult */
    private JSONObject realnameAuth(Map<String, String> p) throws Exception {
        User user = byUid(p);
        String idCard = param(p, "id_card");
        require(user != null, 500019, "user does not exist");
        require(!param(p, "realname").isEmpty() && idCard.matches("\\d{17}[\\dXx]"), -400, "invalid name or id card");
        require(!refuseRealname, 500029, "real-name verification refused");
        Calendar adultDay = Calendar.getInstance();
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            format.setLenient(false);
            adultDay.setTime(format.parse(idCard.substring(6, 14)));
        } catch (java.text.ParseException e) {
            throw new Refused(-400, "invalid id card");
        }
        adultDay.add(Calendar.YEAR, 18);
        user.adult = adultDay.getTimeInMillis() <= System.currentTimeMillis() ? 1 : 0;
        user.realName = param(p, "realname");
        return ok();
    }

    // ---------------------------------------------------------------- lists, notice, coupons

    private JSONObject countryList() throws JSONException {
        JSONArray list = new JSONArray();
        int[] codes = {86, 852, 853, 886, 1, 81};
        String[] names = {"中国大陆", "中国香港", "中国澳门", "中国台湾", "美国", "日本"};
        for (int i = 0; i < codes.length; i++) {
            list.put(obj("id", codes[i], "cname", names[i], "country_id", codes[i]));
        }
        return ok().put("countryList", obj("list", list).toString());
    }

    private JSONObject notice() throws JSONException {
        long now = System.currentTimeMillis();
        return ok().put("has_notice", hasNotice).put("open_login", openLogin).put("title", noticeTitle)
                .put("type", noticeType).put("content", noticeContent)
                .put("image_url", noticeType == 2 ? url() + "/img/notice.png" : "")
                .put("start_time", now - DAY).put("end_time", now + DAY);
    }

    private JSONObject coupon(Map<String, String> p) throws JSONException {
        User user = byUid(p);
        if (!offerCoupon || user == null || user.couponUsed) {
            return ok().put("has_coupon", 0).put("coupon_no", "");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        return ok().put("has_coupon", 1).put("coupon_no", "CPN" + user.uid).put("title", "Welcome coupon")
                .put("item_name", "Starter pack").put("item_desc", "Starter pack for new players")
                .put("coupon_status", 0).put("used_begin_time", format.format(new Date(now)))
                .put("used_end_time", format.format(new Date(now + 30 * DAY)));
    }

    private JSONObject receiveCoupon(Map<String, String> p) throws Exception {
        User user = byUid(p);
        require(offerCoupon && user != null && !user.couponUsed && ("CPN" + user.uid).equals(param(p, "coupon_no")),
                -400, "no such coupon");
        user.couponUsed = true;
        return ok();
    }

    // ---------------------------------------------------------------- pay

    private JSONObject canPay(Map<String, String> p) throws Exception {
        User user = byToken(p);
        int adult = user.adult >= 0 ? user.adult : isAdult;
        require(adult != 0 || !minorLimit, 500027, "payment limited for minors");
        return ok().put("is_adult", adult);
    }

    private JSONObject addOrder(Map<String, String> p) throws Exception {
        User user = byToken(p);
        require(!user.guest || !guestPayClosed, -15, "guest payment closed");
        require(!badOrderSign && !param(p, "order_sign").isEmpty(), -5, "invalid order sign");
        require(!param(p, "out_trade_no").isEmpty() && param(p, "money").matches("[1-9]\\d{0,8}"), 500018,
                "invalid order");
        Order order = new Order();
        do {
            order.no = String.valueOf(1000000000000000L + (random.nextLong() & Long.MAX_VALUE) % 9000000000000000L);
        } while (orders.containsKey(order.no));
        order.uid = user.uid;
        order.money = param(p, "money");
        order.outTradeNo = param(p, "out_trade_no");
        orders.put(order.no, order);
        lastOrderNo = order.no;
        return ok().put("cashier_url", url() + "/cashier?order_no=" + order.no).put("order_no", order.no)
                .put("wx_appid", wxAppId);
    }

    /** pay_status "0" unpaid, "1" paid, "2" failed */
    private JSONObject queryOrder(Map<String, String> p) throws Exception {
        Order order = orders.get(param(p, "order_no"));
        require(order != null && String.valueOf(order.uid).equals(param(p, "uid")), -404, "no such order");
        return ok().put("pay_status", String.valueOf(order.status));
    }

    /** paypal_status: 2 paid, 1 failed (or unknown order), 3 pending */
    private JSONObject paypalVerify(Map<String, String> p) throws JSONException {
        Order order = orders.get(param(p, "recharge_order_no"));
        if (order == null) {
            return err(-404, "no such order").put("paypal_status", 1);
        }
        order.paymentId = param(p, "payment_id");
        return ok().put("paypal_status", order.status == 1 ? 2 : order.status == 2 ? 1 : 3);
    }

    /** getFreeUrl: target_url is the requested url (sent URL-encoded) with scheme and host of this server */
    private JSONObject freeUrl(Map<String, String> p, String remoteIp) throws Exception {
        if (!freeFlow) {
            return ok();
        }
        URI original;
        try {
            original = URI.create(decode(param(p, "url")));
        } catch (IllegalArgumentException e) {
            throw new Refused(-400, "invalid url");
        }
        String target = url() + (original.getRawPath() == null ? "" : original.getRawPath())
                + (original.getRawQuery() == null ? "" : "?" + original.getRawQuery());
        int flag = param(p, "flag").matches("-?\\d{1,9}") ? Integer.parseInt(param(p, "flag")) : 0;
        return ok().put("data", obj("ip", remoteIp, "pip", param(p, "ip"), "flag", flag, "product", 1,
                "mCode", md5(param(p, "udid")).substring(0, 8), "target_url", target));
    }

    // ---------------------------------------------------------------- images

    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"};

    /** A PNG of the given size and colour with light noise; digits drawn in a 3x5 pixel font scaled by 5 */
    private byte[] png(int width, int height, int rgb, String digits) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, (x * 7 + y * 13) % 11 == 0 ? 0xb0b0b0 : rgb);
            }
        }
        for (int i = 0; i < digits.length(); i++) {
            String glyph = DIGITS[digits.charAt(i) - '0'];
            for (int bit = 0; bit < 15; bit++) {
                for (int cell = 0; cell < 25 && glyph.charAt(bit) == '1'; cell++) {
                    image.setRGB(8 + i * 22 + bit % 3 * 5 + cell % 5, 7 + bit / 3 * 5 + cell / 5, 0x202020);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
