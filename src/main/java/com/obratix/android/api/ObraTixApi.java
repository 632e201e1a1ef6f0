/*
 * Each SdkApi method names an api, supplies a Parser and flat key-value pairs, and hands them to
 * send or call. send takes one of three BaseApiRequest paths and lets HttpException and
 * IOException reach the caller; call, which declares no checked exceptions, uses
 * requestWithFallback. ApiRequest overrides sendUrl(host) to build the signed URL for a host from
 * its api group's list, run the GET and turn the body into a result through the Parser. Anonymous
 * parsers fill an ObraTixAuth held by the calling method, which returns it after the last request
 * in its chain.
 */
package com.obratix.android.api;

// On the wire: every call is an HTTP GET <host>/api/client/<endpoint>?<query> (<host>/api/<endpoint> for getFreeUrl and SDKAppConfig), no body.
// <endpoint> is the ApiAvailabilityChecker.apiNameMap value of the api key (login -> /api/client/login, myinfo -> /api/client/user.info); the image captcha is /api/client/captcha.
// <query> = the call's own params + app_id, game_id, channel_id, platform, sdk_ver, version, udid, ts (server time, ms) + original_domain, domain, domain_switch_count, then sign last.
// sign = lowercase hex MD5(k1=v1&k2=v2...&kn=vn + key) over all other params sorted by name, k lower-cased, v = URLEncoder.encode(v, UTF-8) with + -> %20, * -> %2A, %7E -> ~ (ObraTixHttpQueryMap).
// key = model.SdkConfig.serverKey, the app key the game passes to ObraTix.initialize; every answer is a JSON object whose "code" 0 means success (read by ObraTixAuth.parse*).

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.obratix.android.DynamicLoader;
import com.obratix.android.SdkConstants;
import com.obratix.android.api.asynchttp.HttpDNSConfig;
import com.obratix.android.api.asynchttp.HttpManager;
import com.obratix.android.model.CouponInfo;
import com.obratix.android.model.NoticeInfo;
import com.obratix.android.model.RsaKeyInfo;
import com.obratix.android.model.TouristCache;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UnicomUser;
import com.obratix.android.model.UserCache;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedList;

import javax.crypto.Cipher;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 自带的 SdkApi 实现：每个接口是一个 ApiRequest，经 BaseApiRequest 的域名组与容错路径发送，
 * 响应交给 ObraTixAuth 对应的 parse 方法。
 */
public class ObraTixApi implements SdkApi {

    /** 与 SdkConfig.getInstance() 是同一对象，BaseApiRequest 收到 600000 时经它重载配置 */
    public static SdkConfig sdkConfig = SdkConfig.getInstance();

    /** 请求路径：见 BaseApiRequest 的同名方法 */
    private static final int GROUP = 1;
    private static final int BACKUP = 2;
    private static final int NO_FUSE = 3;

    /**
     * Used for calls whose answer carries no data: parseVoidResponse checks the body and the
     * result is null, so send and call return null.
     */
    private static final Parser VOID = new Parser() {
        @Override
        public Object parse(String body) {
            ObraTixAuth.parseVoidResponse(body);
            return null;
        }
    };

    /** 把响应体转成结果，业务失败抛 ObraTixExceptionCode */
    private interface Parser {
        /**
         * sendUrl turns a JSONException thrown here into an ObraTixExceptionCode.
         */
        Object parse(String body) throws JSONException;
    }

    /**
     * 一个接口请求。apiName 是 ApiAvailabilityChecker.apiNameMap 的 key，决定路径与域名组；
     * parser 为 null 时响应按图片解码。
     */
    private static class ApiRequest extends BaseApiRequest {
        private final Context context;
        private final String apiName;
        private final Parser parser;
        /**
         * Alternating names and values, put after the common parameters.
         */
        private final String[] keyValues;

        ApiRequest(Context context, String apiName, Parser parser, String... keyValues) {
            this.context = context;
            this.apiName = apiName;
            this.parser = parser;
            this.keyValues = keyValues;
        }

        @Override
        public Object sendUrl(String host) throws ObraTixExceptionCode, HttpException, IOException {
            HttpGet request = HttpDNSConfig.queryCacheGet(buildUrl(host));
            // With no parser the body is read as bytes and must decode to an image, which is how
            // the captcha request returns a Bitmap.
            if (parser == null) {
                return decodeBitmap(HttpManager.executeForBytes(context, request));
            }
            String body = HttpManager.executeForString(context, request);
            try {
                return parser.parse(body);
            } catch (JSONException e) {
                // Wrapping gives parse failures the same exception type as the business errors the
                // parsers throw.
                throw new ObraTixExceptionCode(e);
            }
        }

        /** host 只含 scheme 与域名，路径由接口名决定 */
        private String buildUrl(String host) {
            String endpoint = (String) ApiAvailabilityChecker.apiNameMap.get(apiName);
            // An api name missing from apiNameMap is used as the path itself, so "foo" becomes
            // /api/client/foo.
            if (endpoint == null) {
                endpoint = apiName;
            }
            String prefix = "sdk_app_api".equals(resolveApiGroup(apiName)) ? "/api/" : "/api/client/";
            // path() replaces any path already in host, so only its scheme and authority are used.
            Uri.Builder builder = Uri.parse(host).buildUpon().path(prefix + endpoint);

            // The order is: common parameters, then the call's pairs, then the domain parameters,
            // and finally the signature that appendToUri computes with the app key.
            ObraTixHttpQueryMap query = new ObraTixHttpQueryMap();
            query.put("app_id", nonNull(com.obratix.android.model.SdkConfig.appId));
            query.put("game_id", nonNull(com.obratix.android.model.SdkConfig.gameId));
            query.put("channel_id", nonNull(com.obratix.android.model.SdkConfig.channel));
            query.put("platform", nonNull(com.obratix.android.model.SdkConfig.platform));
            query.put("sdk_ver", sdkVersion());
            query.put("version", nonNull(com.obratix.android.model.SdkConfig.versionName));
            query.put("udid", nonNull(com.obratix.android.model.SdkConfig.deviceId));
            // ts comes from this package's SdkConfig clock, while the other common values are read
            // from model.SdkConfig each time a URL is built.
            query.put("ts", String.valueOf(SdkConfig.getCurrentServerTime()));
            // A trailing name without a value is skipped, and null values are sent as empty
            // strings.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                query.put(keyValues[i], nonNull(keyValues[i + 1]));
            }
            // appendDomainParams, inherited from BaseApiRequest, adds the domain parameters before
            // appendToUri runs, so sign covers them too.
            appendDomainParams(query);
            // 签名密钥：游戏初始化时传入的 app key（model.SdkConfig.serverKey）
            query.appendToUri(builder, nonNull(com.obratix.android.model.SdkConfig.serverKey));
            return builder.build().toString();
        }

        /** 与 resolveApiGroup 对应的域名列表 */
        private LinkedList hosts() {
            SdkConfig config = SdkConfig.getInstance();
            // Any group other than login, pay, sdk_app_api and gameInfoc falls back to the base
            // hosts.
            switch (resolveApiGroup(apiName)) {
                case "login":
                    return config.getLoginHosts();
                case "pay":
                    return config.getPayHosts();
                case "sdk_app_api":
                    return config.getAppApiHosts();
                case "gameInfoc":
                    return config.getInfocHosts();
                default:
                    return config.getBaseHosts();
            }
        }
    }

    /**
     * 发送请求。GROUP、BACKUP、NO_FUSE 把网络失败原样抛出（HttpException / IOException）。
     */
    private static Object send(int path, Context ctx, String apiName, Parser parser, String... keyValues)
            throws HttpException, IOException {
        // A new request object is made per call, so no state carries over between calls, and its
        // host list is fixed from the api name before any path starts.
        ApiRequest request = new ApiRequest(ctx, apiName, parser, keyValues);
        LinkedList hosts = request.hosts();
        switch (path) {
            case GROUP:
                return request.requestGroup(0, hosts, apiName);
            case BACKUP:
                return request.requestWithBackupUrl(0, hosts, apiName, null);
            // Any path value other than GROUP and BACKUP takes the no-fuse path.
            default: // NO_FUSE
                return request.requestWithoutFuse(0, hosts, apiName, 0);
        }
    }

    /** 只抛 ObraTixExceptionCode 的请求（调用方只处理业务错误） */
    private static Object call(Context ctx, String apiName, Parser parser, String... keyValues) {
        ApiRequest request = new ApiRequest(ctx, apiName, parser, keyValues);
        // call declares no checked exceptions, so network failures are left to requestWithFallback
        // to handle or convert.
        return request.requestWithFallback(0, request.hosts(), apiName);
    }

    static String nonNull(String value) {
        return value == null ? "" : value;
    }

    static String sdkVersion() {
        // When DynamicLoader.constants is not loaded, the version comes from a fresh SdkConstants.
        return DynamicLoader.constants != null ? DynamicLoader.constants.getSDK_Version()
                : new SdkConstants().getSDK_Version();
    }

    // ---------------------------------------------------------------- 配置

    /** 配置响应：写入 obratix-config.ini，含 switch 时写入 obratix-switch-config.ini，并校准服务器时间 */
    private static Parser configParser(final Context ctx) {
        return new Parser() {
            @Override
            public Object parse(String body) throws JSONException {
                // Checked first, so the config is applied only after checkIsJSONObject and
                // checkJSONResponse both return.
                JSONObject json = ObraTixAuth.checkIsJSONObject(body);
                ObraTixAuth.checkJSONResponse(json);
                SdkConfig config = SdkConfig.getInstance();
                config.applyConfig(json, ctx);
                // timestamp and switch are optional; without them the clock and the switch file
                // stay as they were.
                if (json.has("timestamp")) {
                    config.syncServerTime(json);
                }
                if (json.has("switch")) {
                    // applySwitchConfig gets the raw body, not the parsed object.
                    config.applySwitchConfig(body, ctx);
                }
                // The parsed object is returned, but activate ignores it.
                return json;
            }
        };
    }

    /** "config" 走 requestGroup，结束时 SdkConfig.markConfigLoaded 置位 configLoaded */
    @Override
    public void init(Context appContext) throws ObraTixExceptionCode, HttpException, IOException {
        activate(appContext, "config");
    }

    @Override
    public void activate(Context appContext, String extra) throws ObraTixExceptionCode, HttpException, IOException {
        // An unknown extra falls back to "config", so "abc" fetches the config; the parsed JSON is
        // discarded.
        String apiName = ApiAvailabilityChecker.apiNameMap.containsKey(extra) ? extra : "config";
        send(GROUP, appContext, apiName, configParser(appContext));
    }

    @Override
    public void syncConfig(Context appContext) throws ObraTixExceptionCode, HttpException, IOException {
        // A sync repeats the full init request.
        init(appContext);
    }

    /** 免流配置（sdk_app_api 组） */
    public static void fetchAppConfig(Context context) throws ObraTixExceptionCode {
        call(context, "SDKAppConfig", new Parser() {
            @Override
            public Object parse(String body) {
                ObraTixAuth.parseVoidResponse(body);
                // The body is checked before applyFreeFlowConfig stores it.
                SdkConfig.getInstance().applyFreeFlowConfig(body);
                return null;
            }
        });
    }

    /** 免流地址；encodedUrl 是调用方已 URL 编码的原地址 */
    public static UnicomUser getFreeUrl(Context context, String localIp, String encodedUrl, String ip, String flag)
            throws ObraTixExceptionCode {
        return (UnicomUser) call(context, "getFreeUrl", new Parser() {
            @Override
            public Object parse(String body) {
                return ObraTixAuth.parseGetFreeUrlResponse(body);
            }
        }, "local_ip", localIp, "url", encodedUrl, "ip", ip, "flag", flag);
    }

    // ---------------------------------------------------------------- 登录

    @Override
    public ObraTixAuth login(Context appContext, String username, String password, String uid, String accessKey)
            throws ObraTixExceptionCode, HttpException, IOException {
        // Plain login is the code login with an empty loginType.
        return passwordLogin(appContext, username, password, uid, accessKey, "");
    }

    @Override
    public ObraTixAuth authenticateWithCode(Context appContext, String username, String password, String uid,
                                            String accessKey, String loginType)
            throws ObraTixExceptionCode, HttpException, IOException {
        // The code login differs from plain login only by the login_type it sends.
        return passwordLogin(appContext, username, password, uid, accessKey, loginType);
    }

    /**
     * 账密登录：取 RSA 公钥，用公钥加密 hash+密码，登录，再取 user.info 补全昵称、头像、实名状态。
     * 登录返回 -662（加密超时）时用响应中的新公钥重试一次，60010（公钥过期）时取 newRsa 重试一次。
     */
    private ObraTixAuth passwordLogin(final Context ctx, String username, String password, String uid,
                                      String accessKey, String loginType)
            throws ObraTixExceptionCode, HttpException, IOException {
        // One ObraTixAuth collects the rsa key, the login answer, the user info and the coupon
        // across the whole chain.
        final ObraTixAuth auth = new ObraTixAuth();
        // This must run first, because sendLogin encrypts the password with auth.mRsa.
        send(BACKUP, ctx, "rsa", new Parser() {
            @Override
            public Object parse(String body) {
                auth.parseRSAResponse(body);
                return null;
            }
        });
        try {
            sendLogin(ctx, auth, username, password, uid, accessKey, loginType);
        } catch (ObraTixExceptionCode e) {
            // A password-timeout error without newConfig skips this branch and is rethrown by the
            // final else, like any other code.
            if (e.mCode == ObraTixExceptionCode.E_CODE_PWD_TIMEOUT && e.newConfig != null) {
                auth.parseLoginRSATimeOut(e.newConfig.toString());
            } else if (e.mCode == ObraTixExceptionCode.E_CODE_RSA_PUBLICKEY_EXPIRED) {
                // An expired key is replaced from newRsa, on the group path, before the retry.
                send(GROUP, ctx, "newRsa", new Parser() {
                    @Override
                    public Object parse(String body) {
                        auth.parseNewRSAResponse(body);
                        return null;
                    }
                });
            } else {
                throw e;
            }
            // There is only one retry; a failure here propagates.
            sendLogin(ctx, auth, username, password, uid, accessKey, loginType);
        }
        // User info is fetched with auth.mAccessKey as set after login and merged in, so a myinfo
        // failure fails the whole login.
        auth.mergeMyInfo(getMyInfo(ctx, auth.mAccessKey));
        // 登录界面在登录后展示服务器为该账号准备的优惠券（ObraTixAuth.mCoupon，无券时为 null）
        auth.mCoupon = getCoupon(ctx, auth.mMid, auth.mUName, 1);
        return auth;
    }

    /** 有缓存令牌时用 loginCached（单独的切换次数限制） */
    private void sendLogin(final Context ctx, final ObraTixAuth auth, String username, String password,
                           String uid, String accessKey, String loginType) throws HttpException, IOException {
        // An empty or null accessKey picks login, and any other value picks loginCached.
        String apiName = TextUtils.isEmpty(accessKey) ? "login" : "loginCached";
        // pwd is encrypted anew for each attempt, so the retry uses whichever key the error
        // handling loaded.
        send(BACKUP, ctx, apiName, new Parser() {
            @Override
            public Object parse(String body) {
                auth.parseLoginResponse(body, ctx);
                return null;
            }
        }, "username", username, "pwd", encryptPassword(auth.mRsa, password),
                "uid", uid, "access_key", accessKey, "login_type", loginType);
    }

    /** RSA/ECB/PKCS1Padding 加密 hash+密码，Base64（无换行） */
    private static String encryptPassword(RsaKeyInfo rsa, String password) {
        try {
            // The public key is Base64 DER in X.509 form; a bad encoding throws
            // IllegalArgumentException, which is wrapped below.
            byte[] der = Base64.decode(rsa.publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 v1.5 limits the input to the key length minus 11 bytes, such as 245 bytes for
            // a 2048-bit key; a longer hash plus password throws and is wrapped.
            byte[] encrypted = cipher.doFinal((nonNull(rsa.hash) + nonNull(password)).getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps line breaks out of the query value.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ObraTixExceptionCode(e);
        }
    }

    /**
     * Used on its own and inside the login chains to fetch user info for a token.
     */
    @Override
    public ObraTixAuth getMyInfo(final Context appContext, String accessToken)
            throws ObraTixExceptionCode, HttpException, IOException {
        final ObraTixAuth auth = new ObraTixAuth();
        // Preset before the request, so the returned object carries the token it was fetched with
        // unless parseMyInfoResponse sets another.
        auth.mAccessKey = accessToken;
        send(BACKUP, appContext, "myinfo", new Parser() {
            @Override
            public Object parse(String body) {
                auth.parseMyInfoResponse(body);
                return null;
            }
        }, "access_key", accessToken);
        return auth;
    }

    @Override
    public ObraTixAuth refreshToken(final Context appContext, String accessToken)
            throws ObraTixExceptionCode, HttpException, IOException {
        final ObraTixAuth auth = new ObraTixAuth();
        // Only the refresh answer is parsed; no user info is fetched afterwards.
        send(GROUP, appContext, "refreshToken", new Parser() {
            @Override
            public Object parse(String body) {
                auth.parseRefreshTokenResponse(body, appContext);
                return null;
            }
        }, "access_key", accessToken);
        return auth;
    }

    /** 令牌续期（session.renew）后取 user.info */
    @Override
    public ObraTixAuth loginTourist(final Context appContext, String token, String loginType)
            throws ObraTixExceptionCode, HttpException, IOException {
        final ObraTixAuth auth = new ObraTixAuth();
        // User info is fetched afterwards with auth.mAccessKey, so it uses the key as it stands
        // once the renew answer is parsed.
        send(GROUP, appContext, "renewToken", new Parser() {
            @Override
            public Object parse(String body) {
                auth.parseRenewResponse(body, appContext);
                return null;
            }
        }, "access_key", token, "login_type", loginType);
        auth.mergeMyInfo(getMyInfo(appContext, auth.mAccessKey));
        return auth;
    }

    /** 外部应用登录得到的令牌换取本 SDK 的会话 */
    @Override
    public ObraTixAuth ssoLogin(Context context, String accessToken)
            throws ObraTixExceptionCode, HttpException, IOException {
        // Sends the token with an empty loginType, then adds a type 1 coupon just as password
        // login does.
        ObraTixAuth auth = loginTourist(context, accessToken, "");
        auth.mCoupon = getCoupon(context, auth.mMid, auth.mUName, 1);
        return auth;
    }

    @Override
    public ObraTixAuth touristLogin(final Context appContext, String captcha) throws ObraTixExceptionCode {
        final ObraTixAuth auth = new ObraTixAuth();
        // Sent through call, so only the follow-up myinfo request can raise network exceptions
        // here.
        call(appContext, "touristlogin", new Parser() {
            @Override
            public Object parse(String body) {
                auth.parseTouristLoginResponse(body, appContext);
                return null;
            }
        }, "captcha", captcha);
        try {
            auth.mergeMyInfo(getMyInfo(appContext, auth.mAccessKey));
        } catch (HttpException | IOException e) {
            LogUtils.printExceptionStackTrace(e);
            // Network failures of that myinfo request become an ObraTixExceptionCode that asks the
            // user to check the network.
            throw new ObraTixExceptionCode("请检查网络");
        }
        return auth;
    }

    @Override
    public ObraTixAuth activateAccount(Context context, String accessKey, String activation)
            throws ObraTixExceptionCode {
        final ObraTixAuth auth = new ObraTixAuth();
        call(context, "activate", new Parser() {
            @Override
            public Object parse(String body) {
                // Returns an ObraTixAuth holding only what parseActivateResponse sets.
                auth.parseActivateResponse(body);
                return null;
            }
        }, "access_key", accessKey, "activation", activation);
        return auth;
    }

    /** 游客升级为正式账号 */
    @Override
    public boolean hasAccount(Context context, String tel, String countryId, String captcha,
                              String accessToken, String password) throws ObraTixExceptionCode {
        // Sends the registration fields to touristbind and returns the parsed boolean.
        return (Boolean) call(context, "touristbind", new Parser() {
            @Override
            public Object parse(String body) {
                return ObraTixAuth.parseBooleanResponse(body);
            }
        }, "tel", tel, "country_id", countryId, "captcha", captcha, "access_key", accessToken, "pwd", password);
    }

    /** 设备激活上报 */
    @Override
    public void resetSession(Context appContext) throws ObraTixExceptionCode, HttpException, IOException {
        // Sends callLogActivate on the no-fuse path; the answer only has to pass
        // parseVoidResponse.
        send(NO_FUSE, appContext, "callLogActivate", VOID);
    }

    // ---------------------------------------------------------------- 注册、验证码、账号

    @Override
    public void sendVerifyCode(Context appContext, String tel, String countryId, String captcha, String type)
            throws ObraTixExceptionCode {
        // Nothing is returned; a business failure surfaces as the exception the parser throws.
        call(appContext, "phonecaptcha", VOID, "tel", tel, "country_id", countryId, "captcha", captcha, "type", type);
    }

    @Override
    public void resetPassword(Context appContext, String tel, String countryId, String captcha, String password)
            throws ObraTixExceptionCode {
        call(appContext, "resetpwd", VOID, "tel", tel, "country_id", countryId, "captcha", captcha, "pwd", password);
    }

    @Override
    public boolean checkCaptchaPassword(Context appContext, String tel, String countryId, String captcha,
                                        String password) throws ObraTixExceptionCode {
        // Checks phone, captcha and password at telcheck and returns the parsed boolean.
        return (Boolean) call(appContext, "telcheck", new Parser() {
            @Override
            public Object parse(String body) {
                return ObraTixAuth.parseBooleanResponse(body);
            }
        }, "tel", tel, "country_id", countryId, "captcha", captcha, "pwd", password);
    }

    @Override
    public String register(final Context appContext, String tel, String countryId, String nickname,
                           String captcha, String password) throws ObraTixExceptionCode {
        // uname carries the nickname argument, and the result is the string registerParser
        // returns.
        return (String) call(appContext, "phoneregister", registerParser(appContext),
                "tel", tel, "country_id", countryId, "uname", nickname, "captcha", captcha, "pwd", password);
    }

    @Override
    public String loginWithCaptcha(Context context, String username, String captcha, String password)
            throws ObraTixExceptionCode {
        // Sends username, captcha and password to the reg api and returns the same kind of parsed
        // string as register.
        return (String) call(context, "reg", registerParser(context),
                "uname", username, "captcha", captcha, "pwd", password);
    }

    private static Parser registerParser(final Context ctx) {
        return new Parser() {
            @Override
            public Object parse(String body) {
                // A fresh ObraTixAuth is made for each answer, and only the string it returns is
                // kept.
                return new ObraTixAuth().parseRegisterResponse(ctx, body);
            }
        };
    }

    @Override
    public void fetchAreaList(final Context context) throws ObraTixExceptionCode {
        call(context, "getcountry", new Parser() {
            @Override
            public Object parse(String body) {
                // The parse result is discarded and the method returns nothing.
                new ObraTixAuth().parseGetCountry(context, body);
                return null;
            }
        });
    }

    @Override
    public void verifyRealName(Context ctx, String uid, String realName, String idCard)
            throws ObraTixExceptionCode {
        // Real-name data goes out as realname and id_card; a rejected check surfaces as the
        // parser's exception.
        call(ctx, "callAuthenticate", VOID, "uid", uid, "realname", realName, "id_card", idCard);
    }

    @Override
    public NoticeInfo getNotice(final Context appContext) throws ObraTixExceptionCode {
        // The notice object comes straight from parseGetNoticeResponse, built with appContext.
        return (NoticeInfo) call(appContext, "getnotice", new Parser() {
            @Override
            public Object parse(String body) {
                return ObraTixAuth.parseGetNoticeResponse(appContext, body);
            }
        });
    }

    // ---------------------------------------------------------------- 区服、角色

    @Override
    public void notifyZone(Context context, String uid, String accessToken, String zoneId, String zoneName,
                           String serverName, String serverId) throws ObraTixExceptionCode {
        // Zone and server ids and names are sent together with the caller's uid and access key.
        call(context, "notifyzone", VOID, "uid", uid, "access_key", accessToken, "zone_id", zoneId,
                "zone_name", zoneName, "server_name", serverName, "server_id", serverId);
    }

    @Override
    public void recordRole(Context ctx, String roleId, String roleName)
            throws ObraTixExceptionCode, HttpException, IOException {
        String[] user = currentUser(ctx);
        // zone_id and server_id come from model.SdkConfig and go out as empty strings while they
        // are unset.
        send(GROUP, ctx, "callCreateRole", VOID, "uid", user[0], "access_key", user[1],
                "zone_id", com.obratix.android.model.SdkConfig.zoneId,
                "server_id", com.obratix.android.model.SdkConfig.serverId,
                "role_id", roleId, "role_name", roleName);
    }

    /** 当前登录用户的 {uid, access_key}：正式账号优先，其次游客 */
    private static String[] currentUser(Context ctx) {
        // A formal account needs DynamicLoader.utils, a logged-in state and a cached user;
        // otherwise the tourist cache is tried.
        if (DynamicLoader.utils != null && DynamicLoader.utils.checkIsLogined(ctx)) {
            UserParcelable user = new UserCache(ctx).getUser();
            if (user != null) {
                return new String[]{String.valueOf(user.uid), user.access_token};
            }
        }
        TouristUserParceable tourist = new TouristCache(ctx).getTouristUser();
        if (tourist != null) {
            return new String[]{String.valueOf(tourist.uid), tourist.access_token};
        }
        // With neither account, the request goes out with an empty uid and access_key.
        return new String[]{"", ""};
    }

    // ---------------------------------------------------------------- 支付、礼券

    @Override
    public String[] createPayOrder(Context appContext, String accessToken, String payUid, String uid,
                                   String username, String role, String outTradeNo, String money,
                                   String gameMoney, String itemName, String itemDesc,
                                   String extensionInfo, String notifyUrl, String orderSign)
            throws ObraTixExceptionCode {
        // All order fields are sent as given, with nulls becoming empty strings in the URL.
        return (String[]) call(appContext, "order", new Parser() {
            @Override
            public Object parse(String body) {
                return new ObraTixAuth().parseBuildOrderResponse(body);
            }
        }, "access_key", accessToken, "game_uid", payUid, "uid", uid, "username", username,
                "role", role, "out_trade_no", outTradeNo, "money", money, "game_money", gameMoney,
                "item_name", itemName, "item_desc", itemDesc, "extension_info", extensionInfo,
                "notify_url", notifyUrl, "order_sign", orderSign);
    }

    @Override
    public String queryPayStatus(Context ctx, String uid, String orderNo)
            throws ObraTixExceptionCode, HttpException, IOException {
        // Status queries use requestGroup, so network failures reach the caller.
        return (String) send(GROUP, ctx, "queryorder", new Parser() {
            @Override
            public Object parse(String body) {
                return new ObraTixAuth().parseQueryOrderResponse(body);
            }
        }, "uid", uid, "order_no", orderNo);
    }

    /** PayPal 订单核验；first 为 true 表示支付完成后立即查询，false 为后台重试 */
    @Override
    public int checkStatus(Context context, String bsOrderId, String paymentId, boolean first)
            throws ObraTixExceptionCode, HttpException, IOException {
        // first goes out as "1" or "0", and the parsed answer is unboxed to an int.
        return (Integer) send(GROUP, context, "paypalVerify", new Parser() {
            @Override
            public Object parse(String body) {
                return ObraTixAuth.parseVerifyOrderResponse(body);
            }
        }, "recharge_order_no", bsOrderId, "payment_id", paymentId, "first", first ? "1" : "0");
    }

    @Override
    public int checkPayCondition(Context context, int money) throws ObraTixExceptionCode {
        String[] user = currentUser(context);
        // money is sent as its decimal string, so 600 becomes "600", together with the current
        // user's uid and key.
        return (Integer) call(context, "payCondition", new Parser() {
            @Override
            public Object parse(String body) {
                return ObraTixAuth.parsePayConditionResponse(body);
            }
        }, "uid", user[0], "access_key", user[1], "money", String.valueOf(money));
    }

    @Override
    public CouponInfo getCoupon(final Context appContext, String uid, String uname, int type)
            throws ObraTixExceptionCode {
        // type is sent as decimal text; the login paths ask for type 1.
        return (CouponInfo) call(appContext, "getCoupon", new Parser() {
            @Override
            public Object parse(String body) {
                return ObraTixAuth.parseGetCouponResponse(appContext, body);
            }
        }, "uid", uid, "uname", uname, "type", String.valueOf(type));
    }

    @Override
    public void bindCoupon(final Context context, String uid, String couponId) throws ObraTixExceptionCode {
        // couponId goes out as coupon_no, and nothing is returned.
        call(context, "verifyCoupon", new Parser() {
            @Override
            public Object parse(String body) {
                ObraTixAuth.parseVerifyCouponResponse(context, body);
                return null;
            }
        }, "uid", uid, "coupon_no", couponId);
    }

    // ---------------------------------------------------------------- 图片

    /** url 为空时取图形验证码（/api/client/captcha，带设备参数），否则直接下载该图片 */
    @Override
    public Bitmap loadAvatar(Context appContext, String thumbAvatar) {
        // An empty url is not downloaded; the signed captcha request runs instead, with no parser,
        // so its bytes are decoded as an image.
        if (TextUtils.isEmpty(thumbAvatar)) {
            return (Bitmap) call(appContext, "captcha", null);
        }
        return loadImage(appContext, thumbAvatar);
    }

    @Override
    public Bitmap loadImage(Context appContext, String url) {
        if (TextUtils.isEmpty(url)) {
            // Reached directly with an empty url, this throws E_RESPONSE_EMPTY.
            throw new ObraTixExceptionCode(ObraTixExceptionCode.E_RESPONSE_EMPTY);
        }
        try {
            // A plain GET of the full url, with no signature, host list or retry.
            return decodeBitmap(HttpManager.executeForBytes(appContext, new HttpGet(url)));
        } catch (HttpException | IOException e) {
            LogUtils.printExceptionStackTrace(e);
            throw new ObraTixExceptionCode("请检查网络");
        } catch (IllegalArgumentException e) {
            throw new ObraTixExceptionCode(e);
        }
    }

    /** 解码失败时按接口响应检查（服务端可能返回 JSON 错误），否则报解析错误 */
    private static Bitmap decodeBitmap(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // decodeByteArray gives null for bytes that are not an image; an error answer then throws
        // from parseVoidResponse, and any body it lets pass is reported as E_JSON_RESOLVE_ERROR.
        if (bitmap == null) {
            ObraTixAuth.parseVoidResponse(new String(data, StandardCharsets.UTF_8));
            throw new ObraTixExceptionCode(ObraTixExceptionCode.E_JSON_RESOLVE_ERROR);
        }
        return bitmap;
    }
}
