/*
 * Defines an unchecked exception that carries an integer error code and turns it into text for the
 * user. getErrorMessage looks a code up first in CDN_CODE_MAP, then in CODE_MAP, and finally falls
 * back to the exception's own message. initCDNCodeMap fills CDN_CODE_MAP at run time from a JSON
 * config, and the static block fills CODE_MAP once at class load. Both maps are static and shared
 * by every instance, so initCDNCodeMap must run before getErrorMessage for the config texts to
 * take effect. Some constructors also store a JSONObject and a URL string in public fields for
 * callers to read.
 */
package com.obratix.android.api;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.obratix.android.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 异常映射
 *
 */
public class ObraTixExceptionCode extends RuntimeException {

    private static final long serialVersionUID = 6062542950042876578L;

    public static final int S_OK                                 = 0;

    public static final int E_FAIL                               = -1;

    /**
     * Defaults to E_FAIL, which getErrorMessage treats as having no code; the message-only and
     * Throwable constructors leave it at that value. The field is public, so callers can reassign
     * it after construction.
     */
    public int              mCode                                = E_FAIL;

    /**
     * Kept apart from the Throwable message because the int-only and Throwable constructors leave
     * it null; getErrorMessage uses it only after both map lookups have failed.
     */
    private String          errorMessage;

    /**
     * Built-in table from code to text, keyed by boxed Integer. The int constants autobox on put
     * and on containsKey, so keys and lookups match. The map is raw and public, so any caller can
     * add or replace entries, and a later put for the same code replaces the earlier text.
     */
    @SuppressLint("UseSparseArrays")
    public static final Map CODE_MAP                             = new HashMap();

    /**
     * Override table filled only by initCDNCodeMap and never cleared: codes from an earlier config
     * stay until a later config supplies the same key. Its entries win over CODE_MAP in
     * getErrorMessage.
     */
    @SuppressLint("UseSparseArrays")
    public static final Map CDN_CODE_MAP                         = new HashMap();

    /** 异常码常量 */
    public static final int E_APPLICATION_NOT_EXISTS_OR_IS_BANNDED = -1;

    public static final int E_ACCESS_KEY_INVALID                = -2;

    public static final int E_ORDER_SIGN_INVALID                = -5;

    public static final int E_API_SIGN_INVALID                  = -3;

    public static final int E_TOURIST_RECHARGE_CLOSED           = -15;

    public static final int E_ACCOUNT_IS_NOT_LOGIN              = -101;

    public static final int E_ACCOUNT_IS_BANNDED                = -102;

    public static final int E_CREDITS_IS_NOT_ENOUGH             = -103;

    public static final int E_COINS_IS_NOT_ENOUGH               = -104;

    public static final int E_CAPTCHA_IS_NOT_MATCH              = -105;

    public static final int E_LOTTERY_IS_NOT_STARTED            = -201;

    public static final int E_LOTTERY_IS_END                    = -202;

    public static final int E_CARD_IS_GIVEN_AWAY                = -203;

    public static final int E_REQUEST_ERROR                     = -400;

    public static final int E_ACCESS_DENIED                     = -403;

    public static final int E_DOCUMENT_IS_NOT_EXISTS            = -404;

    public static final int E_IN_MAINTENANCE                    = -444;

    public static final int E_SERVER_INTERNAL_ERROR             = -500;

    public static final int E_SYSTEM_ERROR                      = -501;

    public static final int E_SERVER_API_ERROR                  = -502;

    public static final int E_SERVER_REQUESET_FREQUENT          = -503;

    public static final int E_USERNAME_TOO_LONG                 = 500005;              //用户名过长

    public static final int E_PASSWORD_TOO_SHORT                = 500006;              //当用户名或密码长度不对时

    public static final int E_USERNAME_FORMAT_ERROR             = 500007;              //当用户名格式不对时

    public static final int E_USERNAME_EXISTS                   = 500008;              //当用户名已存在时

    public static final int E_EMAIL_EXISTS                      = 500009;              //当用户邮箱已注册

    public static final int E_SERVER_CONFIG_ERROR               = 600000;

    public static final int                 E_EMAIL_FORMAT_ERROR = -621;

    public static final int                 E_ACTIVE_COUNT_TRIGGLE_LIMITS = -624;

    public static final int                 E_GAME_NOT_ACTIVEABLE = 500001;

    public static final int                 E_PASSWORD_ERROR = 500002;

    public static final int                 E_USER_IS_NOT_EXISTS = 500003;

    public static final int                 E_PASSWORD_RETRIED_TOO_MANY_TIMES = 500004;

    public static final int                 E_PASSWORD_IS_LEAKED = -628;
    
    public static final int                 E_INVALD_ACTIVATION = 500010;        // 无效的激活码

    public static final int                 E_USED_ACTIVATION = 500011;        // 激活码已被使用

    public static final int                 E_ACTIVATION_UNNECESSARY = 500012;        // 该游戏无需激活

    public static final int                 E_FAIL_ACTIVATION = 500013;        // 激活失败，激活码可能已被使用

    public static final int                 E_NOT_MATCHED_ACTIVATION = 500014;        // 无效的激活码

    public static final int                 E_TEL_INVALID = 500015;        // 手机号不合法

    public static final int                 E_TEL_EXIST = 500016;         // 手机号已存在

    public static final int                 E_SEND_CAPATCHA_ERROR = 500017;       // 验证码发送失败

    public static final int                 E_ADD_PAY_ORDER_ERROR = 500018;       // 添加订单失败

    public static final int                 E_USER_NOT_EXIST =  500019;

    /**
     * Unlike the constants above, this field and several int and Integer codes below are not
     * final. Reassigning one later changes neither its CODE_MAP key nor any text built from it,
     * because the static block reads each value only once.
     */
    public static Integer                 E_NICKNAME_OR_PWD_TOO_SHORT =  500020; //昵称或者密码过短

    public static Integer                 E_NICKNAME_TOO_LONG =  500021; //昵称过长

    public static Integer                 E_NICKNAME_EXIST =  500022; //昵称已存在

    public static Integer                 E_PWD_ERROR =  500023; //重置密码不能与原密码一致

    public static Integer                 E_MINOR_LIMITED =  500027; // 限制未成年人

    /**
     * 内部错误
     */
    public static final int E_INDEX_IS_NOT_EXISTS_ON_DB       = -1001;
    public static final int E_INDEX_IS_EXISTS                 = -1002;
    public static final int E_FILENAME_IS_NOT_EXISTS          = -1003;
    public static final int E_MD5_ERROR                       = -1004;
    public static final int E_FILESIZE_RROR                   = -1005;
    public static final int E_FONTSIZE_INVALID                = -1006;
    public static final int E_MODE_INVALID                    = -1007;
    public static final int E_CONTENT_HAVE_CONTAIN_UNALLOW_KEYWORDS = -1008;
    public static final int E_YOU_HAVE_BEEN_BANNED            = -1009;
    public static final int E_CONTENT_IS_TOO_LONG             = -1010;
    public static final int E_PLAYTIME_ERROR                  = -1011;

    /**登录sdk内异常*/
    public static final int E_JSON_RESOLVE_ERROR               =  -10001;
    public static final int E_RESPONSE_EMPTY                   =  -10002;
    public static int E_CODE_PWD_TIMEOUT                       =  -662;

    //SDK内部用的状态码
    public static int E_JSON_PARES_ERROR                       =  -100099;

    //请求服务器的错误码
    public static int E_CODE_FUSE                              =  60005;
    public static int E_CODE_LIMIT_FLOW                        =  60006;
    public static int E_CODE_RSA_PUBLICKEY_EXPIRED             =  60010;

    public static int E_CODE_BILI_ERROR                        =  900001;
    public static int E_CODE_PW_NOT_SAFE                       =  500024;
    public static int E_CODE_REGISTER_TOO_MUCH                 =  -707;

    public static int E_GAME_WILL_OFFLINE                      = -14; //游戏预下线，已关闭充值。
    public static int E_TOURIST_REGISTER_CLOSED                = -900;//游客注册关闭
    public static int E_CAPTURE_MAX                            =  500025; //今日验证码发送次数已达上限

    public static int E_SERVER_ERROR                           =  900000;//服务器连接失败（900000）
    /**
     * Assigned only by the three- and four-argument constructors; null for every other
     * constructor. getErrorMessage never reads it.
     */
    public  JSONObject newConfig;

    /**
     * Assigned only by the four-argument constructor; null otherwise.
     */
    public  String backUpUrl;

    /**
     * Expects a JSON object whose "error_code" member is an object mapping decimal code strings to
     * texts. For example, {"error_code":{"-101":"X"}} puts -101 -> "X" into CDN_CODE_MAP. A null
     * or empty config returns at once and leaves the map unchanged.
     */
    public static void initCDNCodeMap(String config) {

        if (TextUtils.isEmpty(config)) {
            return;
        }
        // Any failure is logged and swallowed: bad JSON, no "error_code" object, or a key that is
        // not a decimal integer. Keys iterated before the failing one stay in the map, so a partly
        // bad config still applies them.
        try {
            final JSONObject jsonConfig = new JSONObject(config);
            JSONObject errorJson = jsonConfig.getJSONObject("error_code");
            for (Iterator iterator = errorJson.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                String value = errorJson.optString(key);
                // Parsed to Integer so that lookups with the autoboxed int mCode match. A key such
                // as "abc" throws NumberFormatException and ends the loop.
                Integer newKey = Integer.valueOf(key);
                CDN_CODE_MAP.put(newKey, value);
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    /**
     * Resolves the text in a fixed order: CDN_CODE_MAP, then CODE_MAP, then errorMessage, then
     * "unknown error". For example, code -101 with message "x" returns the CODE_MAP text unless
     * CDN_CODE_MAP also has -101. An unmapped code 12345 with message "x" returns "x".
     */
    public String getErrorMessage() {

        String msg;
        // A code equal to E_FAIL (-1) skips both map lookups and goes straight to the message
        // fallback.
        if (mCode != E_FAIL && CDN_CODE_MAP.containsKey(mCode)) {
            msg = (String) CDN_CODE_MAP.get(mCode);
        } else if (mCode != E_FAIL && CODE_MAP.containsKey(mCode)) {
            msg = (String) CODE_MAP.get(mCode);
        } else if (!TextUtils.isEmpty(errorMessage) && !TextUtils.equals("invalid response", errorMessage)) {
            msg = errorMessage;
        } else {
            msg = "unknown error";
        }

        return msg;
    }

    static {

        // Runs once at class load. Every code constant is declared above this block, so each key
        // read here already holds its assigned value, including the non-final ones. A repeated
        // code would keep only the text of its last put.
        CODE_MAP.put(E_APPLICATION_NOT_EXISTS_OR_IS_BANNDED,
                "AppKey\u4e0d\u5b58\u5728\u6216\u8005\u5df2\u5c01\u7981");
        CODE_MAP.put(E_ACCESS_KEY_INVALID,
                "\u65e0\u6548\u7684\u767b\u5f55Token(\u767b\u5f55\u5df2\u8fc7\u671f");
        CODE_MAP.put(E_API_SIGN_INVALID,
                "\u65e0\u6548\u7684API\u7b7e\u540d(\u7a0b\u5e8f\u9519\u8bef)");

        CODE_MAP.put(E_ACCOUNT_IS_NOT_LOGIN,
                "\u672a\u767b\u5f55");
        CODE_MAP.put(E_ACCOUNT_IS_BANNDED,
                "\u5e10\u53f7\u5df2\u5c01\u7981");
        CODE_MAP.put(E_CREDITS_IS_NOT_ENOUGH,
                "\u79ef\u5206\u4e0d\u8db3(\u7f51\u7ad9\u529f\u80fd)");
        CODE_MAP.put(E_COINS_IS_NOT_ENOUGH,
                "\u786c\u5e01\u4e0d\u8db3(\u7f51\u7ad9\u529f\u80fd)");
        CODE_MAP.put(E_CAPTCHA_IS_NOT_MATCH,
                "\u4e0e\u9a8c\u8bc1\u7801\u4e0d\u5339\u914d");

        CODE_MAP.put(E_LOTTERY_IS_NOT_STARTED,
                "\u62bd\u5956\u8fd8\u672a\u5f00\u59cb(\u7f51\u7ad9\u529f\u80fd)");
        CODE_MAP.put(E_LOTTERY_IS_END,
                "\u62bd\u5956\u5df2\u7ed3\u675f(\u7f51\u7ad9\u529f\u80fd)");
        CODE_MAP.put(E_CARD_IS_GIVEN_AWAY,
                "(\u7f51\u7ad9\u529f\u80fd)");

        CODE_MAP.put(E_REQUEST_ERROR,
                "\u8bf7\u6c42\u9519\u8bef(\u53c2\u6570\u4e0d\u5408\u6cd5,\u8bf7\u6c42\u65b9\u5f0f\u4e0d\u6b63\u786e)");
        CODE_MAP.put(E_ACCESS_DENIED,
                "\u62d2\u7edd\u8bbf\u95ee(\u672a\u767b\u5f55,\u6216\u7528\u6237\u6743\u9650\u4e0d\u8db3)");
        CODE_MAP.put(E_DOCUMENT_IS_NOT_EXISTS,
                "\u8bf7\u6c42\u7684\u5185\u5bb9\u4e0d\u5b58\u5728(\u7f51\u7ad9\u529f\u80fd)");
        CODE_MAP.put(E_IN_MAINTENANCE,
                "\u670d\u52a1\u7aef\u7ef4\u62a4\u4e2d");

        CODE_MAP.put(E_SERVER_INTERNAL_ERROR,
                "\u670d\u52a1\u5668\u5185\u90e8\u9519\u8bef");
        CODE_MAP.put(E_SERVER_API_ERROR,
                "\u670d\u52a1\u5668\u5185\u90e8API\u8bf7\u6c42\u9519\u8bef");
        CODE_MAP.put(E_SYSTEM_ERROR, "\u670d\u52a1\u5668\u6570\u636e\u5e93\u9519\u8bef");
        CODE_MAP.put(E_SERVER_REQUESET_FREQUENT,
                "\u670d\u52a1\u5668\u8c03\u7528\u901f\u5ea6\u8fc7\u5feb");

        CODE_MAP.put(E_PASSWORD_TOO_SHORT,
                "\u7528\u6237\u540d\u6216\u5bc6\u7801\u957f\u5ea6\u4e0d\u5bf9");
        CODE_MAP.put(E_USERNAME_FORMAT_ERROR,
                "\u7528\u6237\u540d\u4e0d\u5408\u6cd5");
        CODE_MAP.put(E_USERNAME_TOO_LONG,
                "\u7528\u6237\u540d\u8fc7\u957f");
        CODE_MAP.put(E_USERNAME_EXISTS,
                "\u7528\u6237\u540d\u5df2\u5b58\u5728");

        CODE_MAP.put(E_EMAIL_FORMAT_ERROR,
                "\u90ae\u7bb1\u683c\u5f0f\u4e0d\u5408\u6cd5");
        CODE_MAP.put(E_EMAIL_EXISTS,
                "\u90ae\u7bb1\u5df2\u6ce8\u518c");

        CODE_MAP.put(E_GAME_NOT_ACTIVEABLE,
                "\u6e38\u620f\u8fd8\u672a\u6fc0\u6d3b(\u7f51\u7ad9\u529f\u80fd)");

        CODE_MAP.put(E_ACTIVE_COUNT_TRIGGLE_LIMITS,
                "\u6fc0\u6d3b\u6b21\u6570\u8d85\u8fc7\u9650\u5236(\u7f51\u7ad9\u529f\u80fd)");

        CODE_MAP.put(E_PASSWORD_RETRIED_TOO_MANY_TIMES,
                "\u5bc6\u7801\u9519\u8bef\u6b21\u6570\u8fc7\u591a");

        CODE_MAP.put(E_USER_IS_NOT_EXISTS,
                "\u4e0d\u5b58\u5728\u6b64\u7528\u6237");

        CODE_MAP.put(E_PASSWORD_ERROR,
                "\u5bc6\u7801\u9519\u8bef");

        CODE_MAP.put(E_PASSWORD_IS_LEAKED,
                "\u88ab\u6cc4\u9732\u8fc7\u7684\u5bc6\u7801");

        CODE_MAP.put(E_INVALD_ACTIVATION,
                "\u65e0\u6548\u7684\u6fc0\u6d3b\u7801");

        CODE_MAP.put(E_USED_ACTIVATION,
                "\u6fc0\u6d3b\u7801\u5df2\u88ab\u4f7f\u7528");

        CODE_MAP.put(E_ACTIVATION_UNNECESSARY,
                "\u8be5\u6e38\u620f\u4e0d\u9700\u8981\u6fc0\u6d3b");

        CODE_MAP.put(E_FAIL_ACTIVATION,
                "\u6fc0\u6d3b\u5931\u8d25\uff0c\u6fc0\u6d3b\u7801\u53ef\u80fd\u5df2\u88ab\u4f7f\u7528");

        CODE_MAP.put(E_NOT_MATCHED_ACTIVATION,
                "\u65e0\u6548\u7684\u6fc0\u6d3b\u7801");

        CODE_MAP.put(E_TEL_INVALID, "\u624b\u673a\u53f7\u4e0d\u5408\u6cd5");

        CODE_MAP.put(E_TEL_EXIST, "\u624b\u673a\u53f7\u5df2\u5b58\u5728");

        CODE_MAP.put(E_SEND_CAPATCHA_ERROR,
                "\u9a8c\u8bc1\u7801\u53d1\u9001\u5931\u8d25");

        CODE_MAP.put(E_ADD_PAY_ORDER_ERROR,
                "\u6dfb\u52a0\u8ba2\u5355\u5931\u8d25");

        CODE_MAP.put(E_USER_NOT_EXIST,
                "\u7528\u6237\u540d\u4e0d\u5b58\u5728");

        CODE_MAP.put(E_NICKNAME_OR_PWD_TOO_SHORT,
                "\u6635\u79f0\u6216\u8005\u5bc6\u7801\u8fc7\u77ed");

        CODE_MAP.put(E_NICKNAME_TOO_LONG,
                "\u6635\u79f0\u8fc7\u957f");

        CODE_MAP.put(E_NICKNAME_EXIST,
                "\u6635\u79f0\u5df2\u5b58\u5728");

        CODE_MAP.put(E_PWD_ERROR,
                "\u91cd\u7f6e\u5bc6\u7801\u4e0e\u539f\u5bc6\u7801\u76f8\u540c");

        //bsgamesdk内部异常
        CODE_MAP.put(E_INDEX_IS_NOT_EXISTS_ON_DB,
                "(\u5185\u90e8\u9519\u8bef), code:-1001");
        CODE_MAP.put(E_INDEX_IS_EXISTS,
                "(\u5185\u90e8\u9519\u8bef), code:-1002");
        CODE_MAP.put(E_FILENAME_IS_NOT_EXISTS,
                "(\u5185\u90e8\u9519\u8bef), code:-1003");
        CODE_MAP.put(E_MD5_ERROR,
                "(\u5185\u90e8\u9519\u8bef), code:-1004");
        CODE_MAP.put(E_FILESIZE_RROR,
                "(\u5185\u90e8\u9519\u8bef), code:-1005");
        CODE_MAP.put(E_FONTSIZE_INVALID,
                "(\u5185\u90e8\u9519\u8bef), code:-1006");
        CODE_MAP.put(E_MODE_INVALID,
                "(\u5185\u90e8\u9519\u8bef), code:-1007");
        CODE_MAP.put(E_CONTENT_HAVE_CONTAIN_UNALLOW_KEYWORDS,
                "(\u5185\u90e8\u9519\u8bef), code:-1008");
        CODE_MAP.put(E_YOU_HAVE_BEEN_BANNED,
                "(\u5185\u90e8\u9519\u8bef), code:-1009");
        CODE_MAP.put(E_CONTENT_IS_TOO_LONG,
                "(\u5185\u90e8\u9519\u8bef), code:-1010");
        CODE_MAP.put(E_PLAYTIME_ERROR,
                "(\u5185\u90e8\u9519\u8bef), code:-1011");

        //登陆sdk内部异常
        CODE_MAP.put(E_JSON_RESOLVE_ERROR,
                "\u8bf7\u68c0\u67e5\u7f51\u7edc,-10001");

        CODE_MAP.put(E_RESPONSE_EMPTY,
                "\u8bf7\u68c0\u67e5\u7f51\u7edc,-10002");

        // Builds its text by appending the value E_CODE_PWD_TIMEOUT holds when the block runs, so
        // the text ends in -662.
        CODE_MAP.put(E_CODE_PWD_TIMEOUT, "\u8bf7\u68c0\u67e5\u7f51\u7edc," + E_CODE_PWD_TIMEOUT);

        CODE_MAP.put(E_TOURIST_RECHARGE_CLOSED, "\u6e38\u5ba2\u4e0d\u80fd\u5145\u503c");

        CODE_MAP.put(E_ORDER_SIGN_INVALID, "\u8ba2\u5355\u53c2\u6570\u5f02\u5e38");

        CODE_MAP.put(E_CODE_BILI_ERROR, "\u670d\u52a1\u5668\u8fde\u63a5\u9519\u8bef");

        CODE_MAP.put(E_CODE_FUSE, "\u670d\u52a1\u5668\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u5c1d\u8bd5\uff0860005\uff09");
        CODE_MAP.put(E_CODE_LIMIT_FLOW, "\u670d\u52a1\u5668\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u5c1d\u8bd5\uff0860006\uff09");
        CODE_MAP.put(E_CODE_PW_NOT_SAFE, "\u5bc6\u7801\u4e0d\u5b89\u5168\uff0c\u8bf7\u63d0\u9ad8\u5bc6\u7801\u5f3a\u5ea6");

        CODE_MAP.put(E_CODE_REGISTER_TOO_MUCH, "\u6ce8\u518c\u8fc7\u9891\u7e41");
        CODE_MAP.put(E_GAME_WILL_OFFLINE, "\u6e38\u620f\u9884\u4e0b\u7ebf\uff0c\u5df2\u5173\u95ed\u5145\u503c");
        CODE_MAP.put(E_TOURIST_REGISTER_CLOSED, "\u6e38\u5ba2\u6ce8\u518c\u5173\u95ed");
        CODE_MAP.put(E_CAPTURE_MAX, "\u4eca\u65e5\u9a8c\u8bc1\u7801\u53d1\u9001\u6b21\u6570\u5df2\u8fbe\u4e0a\u9650");
        CODE_MAP.put(E_SERVER_ERROR, "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25\uff08900000\uff09");
    }

    /**
     * Leaves mCode at E_FAIL, so getErrorMessage returns this message unless it is empty or equals
     * "invalid response".
     */
    public ObraTixExceptionCode(String message) {
        super(message);
        this.errorMessage = message;
    }

    /**
     * Leaves both the Throwable message and errorMessage null, so getErrorMessage yields the
     * mapped text for the code or "unknown error".
     */
    public ObraTixExceptionCode(int code) {
        mCode = code;
    }

    /**
     * Keeps mCode at E_FAIL and errorMessage null, so getErrorMessage returns "unknown error"
     * unless mCode is assigned later. The cause's text is reachable only through the Throwable
     * methods.
     */
    public ObraTixExceptionCode(Throwable cause) {
        super(cause);
    }

    /**
     * The code lookup takes precedence over the message, so the message is shown only when neither
     * map knows the code.
     */
    public ObraTixExceptionCode(int code, String message) {
        super(message);
        this.mCode = code;
        this.errorMessage = message;
    }

    /**
     * Behaves like the two-argument form and also keeps config in newConfig.
     */
    public ObraTixExceptionCode(int code, String message, JSONObject config) {
        super(message);
        this.mCode = code;
        this.errorMessage = message;
        this.newConfig = config;
    }

    /**
     * Also stores url in backUpUrl. Neither extra field affects getErrorMessage.
     */
    public ObraTixExceptionCode(int code, String message, JSONObject config, String url) {
        super(message);
        this.mCode = code;
        this.errorMessage = message;
        this.newConfig = config;
        this.backUpUrl = url;
    }

}
