/*
 * Turns JSON text from the login, account, payment, coupon, notice and related server calls into
 * values, and keeps the login session in the public fields of one ObraTixAuth. Every parser first
 * passes the text through checkIsJSONObject, and most then call checkJSONResponse, which throws
 * ObraTixExceptionCode for any non-zero "code". A JSONException is rewrapped into that same
 * exception, which is unchecked, so callers handle one exception type. Instance parsers overwrite
 * fields of this object, static ones return standalone values, and the merge methods build or
 * refresh a session from cached user records or from another instance. The object is Parcelable,
 * so writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.obratix.android.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obratix.android.model.AccountInfo;
import com.obratix.android.model.CouponInfo;
import com.obratix.android.model.NoticeInfo;
import com.obratix.android.model.RsaKeyInfo;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UnicomUser;
import com.obratix.android.model.UserCache;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.AreaData;
import com.obratix.android.utils.FormHelper;
import com.obratix.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fields are public and changed in place by the parse and merge methods, so one instance builds up
 * state across several responses, and each later parse replaces only the fields it reads.
 */
public class ObraTixAuth implements Parcelable {

    /**
     * User id as text, filled from "uid" by the login, renew and info parsers, or from the cached
     * integer uid by the merge factories.
     */
    public String mMid;

    public String mAccessKey;

    /**
     * Expiry in milliseconds as a decimal string, shortened by parseExpires to two thirds of the
     * remaining lifetime, so it falls before the server's own expiry whenever that lies in the
     * future.
     */
    public String mExpires;

    /**
     * Unmodified "expires" value from the last parseExpires call, or thirty days past server time
     * when the response had none.
     */
    public String mLongExpires;

    public String mUName;

    public String mAvatar;

    public String mBig_Avatar;

    /**
     * False only when a login, tourist login or renew response carries code 500001, or when the
     * info response has an is_bind other than 1; parseActivateResponse sets it true.
     */
    public boolean mActivate;

    /**
     * Public key data from the latest RSA parse, with the PEM marker text stripped.
     */
    public RsaKeyInfo mRsa;

    public CouponInfo mCoupon;

    public NoticeInfo mNotice;

    // 实名认证状态
    public int realname_verified = 0;

    /**
     * -1 when the response omits "h5_paid_download"; otherwise the server's integer.
     */
    public int h5_paid_download = -1;

    /**
     * Signature check result for h5_paid_download: -1 when no signature was sent, 1 when it
     * matches the locally computed sign, 0 when it differs.
     */
    public int h5_paid_download_sameSign = -1;

    /**
     * Leaves every field at its initial value, so the h5 fields start at -1 and realname_verified
     * at 0 until a parse or merge fills them.
     */
    public ObraTixAuth() {

    }

    /**
     * Returns normally only when the code is 0; otherwise it throws with the server's code and
     * message.
     */
    public static void parseVoidResponse(String response) {
        try {
            JSONObject data = checkIsJSONObject(response);
            ObraTixAuth.checkJSONResponse(data);
        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }
    }

    /**
     * Only ever returns true; every failure surfaces as ObraTixExceptionCode instead of false.
     */
    public static boolean parseBooleanResponse(String response) {
        try {
            JSONObject jsonObject = checkIsJSONObject(response);
            ObraTixAuth.checkJSONResponse(jsonObject);
        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }

        return true;
    }

    /**
     * 查询订单
     *
     * @param response
     * @return paypal_status，缺省为1
     */
    public static int parseVerifyOrderResponse(String response) {
        try {
            // checkJSONResponse is not called here, so an error code in the body is ignored and
            // only paypal_status decides the result.
            JSONObject jsonObject = checkIsJSONObject(response);
            return jsonObject.optInt("paypal_status", 1);
        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }
    }

    public void parseLoginResponse(String response, Context context) {

        try {
            JSONObject jsonObject = checkIsJSONObject(response);
            // Fields are assigned before the code is checked below, so an error response still
            // leaves uid, access key and expiry overwritten, with empty strings when absent,
            // before the exception is thrown.
            mMid = jsonObject.optString("uid");

            mAccessKey = jsonObject.optString("access_key");

            // parseExpires also sets mLongExpires and may log through CollectApi.
            mExpires = parseExpires(jsonObject, context);

            int code = jsonObject.optInt("code", -1);
            String timestamp = jsonObject.optString("timestamp", "");
            String requestId = jsonObject.optString("requestId", "");
            h5_paid_download = jsonObject.optInt("h5_paid_download", -1);
            // Reset before verification so a response without a signature reports -1 rather than
            // the result from an earlier parse.
            h5_paid_download_sameSign = -1;
            String sign = jsonObject.optString("h5_paid_download_sign", "");
            if (!TextUtils.isEmpty(sign)) {

                // The sign is recomputed by FormHelper.createSign from the same four values the
                // server signed; uid comes from mMid, so mMid must be assigned first.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("requestId", requestId);
                params.put("uid", mMid);
                params.put("timestamp", timestamp);
                params.put("h5_paid_download", String.valueOf(h5_paid_download));

                String signCache = FormHelper.createSign(params);
                // TextUtils.equals returns a primitive boolean that is boxed for this comparison;
                // the result is 1 on a match, 0 otherwise.
                h5_paid_download_sameSign = Boolean.TRUE == TextUtils.equals(sign, signCache) ? 1 : 0;
            }

            // Code -500 carries an optional backup_server address, which is passed into the
            // exception for the caller.
            if (code == -500) {
                String message = jsonObject.optString("message", "invalid response");
                String backupServer = jsonObject.optString("backup_server", null);

                throw new ObraTixExceptionCode(code, message, jsonObject, backupServer);

            } else if (code != 0 && code != 500001) {
                // Any code other than 0 and 500001 is an error; 500001 still counts as a
                // successful login.
                String message = jsonObject.optString("message", "invalid response");
                throw new ObraTixExceptionCode(code, message, jsonObject);
            } else {
                // Example: code 0 gives mActivate true, code 500001 gives false.
                mActivate = code != 500001;
            }
        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }
    }

    /**
     * 配置pwd超时错误，重新拿RSA_KEY token的环节
     *
     * @param response
     * @throws ObraTixExceptionCode
     */
    public void parseLoginRSATimeOut(String response) {

        try {
            // Unlike parseRSAResponse, the code is not checked first: a present rsa_key is
            // accepted whatever the code, and only a missing key throws, using E_CODE_PWD_TIMEOUT
            // when the response has no code.
            JSONObject jsonObject = checkIsJSONObject(response);

            String rsa_key = jsonObject.optString("rsa_key");

            if (TextUtils.isEmpty(rsa_key)) {
                int code = jsonObject.optInt("code", ObraTixExceptionCode.E_CODE_PWD_TIMEOUT);
                String message = jsonObject.optString("message", "invalid response");
                throw new ObraTixExceptionCode(code, message, jsonObject);
            }

            RsaKeyInfo rsaKeyInfo = new RsaKeyInfo();

            // Only the PEM marker text is removed; any line breaks inside the base64 body remain,
            // and trim drops the surrounding whitespace.
            rsa_key = rsa_key.replace("-----BEGIN PUBLIC KEY-----", "");
            rsa_key = rsa_key.replace("-----END PUBLIC KEY-----", "");
            rsaKeyInfo.publicKey = rsa_key.trim();
            rsaKeyInfo.hash = jsonObject.optString("hash");
            // timestamp becomes 0 when it is absent or not numeric.
            rsaKeyInfo.timestamp = jsonObject.optInt("timestamp");
            mRsa = rsaKeyInfo;
        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }

    }

    /**
     * Works like parseLoginResponse, but without the -500 backup-server case and without the h5
     * signature check; fields are likewise set before the code is checked.
     */
    public void parseTouristLoginResponse(String response, Context context) {
        try {
            JSONObject jsonObject = checkIsJSONObject(response);
            mMid = jsonObject.optString("uid");

            mAccessKey = jsonObject.optString("access_key");
            mExpires = parseExpires(jsonObject, context);

            int code = jsonObject.optInt("code", -1);

            if (code != 0 && code != 500001) {
                String message = jsonObject.optString("message", "invalid response");
                throw new ObraTixExceptionCode(code, message, jsonObject);
            } else {
                mActivate = code != 500001;
            }
        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }
    }

    /**
     * Returns the shortened expiry as a string and stores the raw one in mLongExpires, both
     * measured against server time from SdkConfig.getCurrentServerTime.
     */
    public String parseExpires(JSONObject jsonObject, Context context) {
        long now = SdkConfig.getCurrentServerTime();
        // The fallback is kept as a string so that both paths go through Long.valueOf below.
        String expires = jsonObject.optString("expires", String.valueOf(now + 2592000000L)); // 永不过期时间=现在+30天

        /**
         * 为了检测有些机子会出现拿到的expires是负数的情况
         * 以上时间都以服务器时间为基础
         */
        long expire_now;

        // Example: now 1,000,000 and expires 1,300,000 give (300,000 × 2) / 3 + 1,000,000 =
        // 1,200,000; multiplying before dividing keeps precision in integer arithmetic.
        expire_now = ((Long.valueOf(expires) - now) * 2) / 3 + now; // 过期时间=2/3*(永不过期时间-现在)+现在

        mLongExpires = expires;

        // A negative result, such as expires -600 with now 900 giving (-1500 × 2) / 3 + 900 =
        // -100, is reported through CollectApi.logCheck with the raw expires, and the negative
        // value is still returned.
        if (expire_now < 0) {
            CollectApi collectApi = new CollectApi(context);
            collectApi.logCheck("1",
                    System.currentTimeMillis() + "",
                    expires, "", "expires_91001");
        }

        return String.valueOf(expire_now);
    }

    public void parseRSAResponse(String response) {
        try {
            // Code -500 is rejected before the generic check so the backup_server address reaches
            // the exception; checkJSONResponse then throws for every other non-zero code, so the
            // code is 0 whenever the missing-key error below is raised.
            JSONObject jsonObject = checkIsJSONObject(response);
            int code = jsonObject.optInt("code", -1);
            if (code == -500) {
                String message = jsonObject.optString("message", "invalid response");
                String backupServer = jsonObject.optString("backup_server", null);

                throw new ObraTixExceptionCode(code, message, jsonObject, backupServer);
            }

            checkJSONResponse(jsonObject);

            String rsa_key = jsonObject.optString("rsa_key");

            if (TextUtils.isEmpty(rsa_key)) {
                String message = jsonObject.optString("message", "invalid response");
                throw new ObraTixExceptionCode(code, message, jsonObject);
            }

            RsaKeyInfo rsaKeyInfo = new RsaKeyInfo();

            // Same PEM stripping as parseLoginRSATimeOut and parseNewRSAResponse.
            rsa_key = rsa_key.replace("-----BEGIN PUBLIC KEY-----", "");
            rsa_key = rsa_key.replace("-----END PUBLIC KEY-----", "");
            rsaKeyInfo.publicKey = rsa_key.trim();
            rsaKeyInfo.hash = jsonObject.optString("hash");
            rsaKeyInfo.timestamp = jsonObject.optInt("timestamp");
            mRsa = rsaKeyInfo;
        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }
    }

    public void parseMyInfoResponse(String response) {
        try {
            // Same order as parseRSAResponse: the -500 backup-server case first, then the generic
            // code check, before any field is written.
            JSONObject jsonObject = checkIsJSONObject(response);
            int code = jsonObject.optInt("code", -1);
            if (code == -500) {
                String message = jsonObject.optString("message", "invalid response");
                String backupServer = jsonObject.optString("backup_server", null);

                throw new ObraTixExceptionCode(code, message, jsonObject, backupServer);
            }

            checkJSONResponse(jsonObject);

            // mMid is set first because uname falls back to it when the response has no uname.
            mMid = jsonObject.optString("uid");

            // "is_bind"的值：0，未激活；1，已激活
            mUName = jsonObject.optString("uname", mMid);
            mAvatar = jsonObject.optString("face");
            mBig_Avatar = jsonObject.optString("s_face");
            // is_bind defaults to 1, so a missing field counts as activated.
            mActivate = jsonObject.optInt("is_bind", 1) == 1;
            realname_verified = jsonObject.optInt("realname_verified", 0);

            String timestamp = jsonObject.optString("timestamp", "");
            String requestId = jsonObject.optString("requestId", "");
            h5_paid_download = jsonObject.optInt("h5_paid_download", -1);
            // Same h5 signature verification as parseLoginResponse, but here it runs after the
            // code check, so an error response leaves these fields untouched.
            h5_paid_download_sameSign = -1;
            String sign = jsonObject.optString("h5_paid_download_sign", "");
            if (!TextUtils.isEmpty(sign)) {

                HashMap<String, String> params = new HashMap<>();
                params.put("requestId", requestId);
                params.put("uid", mMid);
                params.put("timestamp", timestamp);
                params.put("h5_paid_download", String.valueOf(h5_paid_download));

                String signCache = FormHelper.createSign(params);
                h5_paid_download_sameSign = Boolean.TRUE == TextUtils.equals(sign, signCache) ? 1 : 0;
            }

        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }
    }

    public void parseActivateResponse(String response) {
        try {
            JSONObject jsonObject = checkIsJSONObject(response);
            checkJSONResponse(jsonObject);
            // Activation is recorded only when the server returns code 0.
            mActivate = true;
        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }
    }

    public String[] parseBuildOrderResponse(String response) {
        try {
            JSONObject jsonObject = checkIsJSONObject(response);
            checkJSONResponse(jsonObject);

            String cashier_url = jsonObject.optString("cashier_url");
            String order_no = jsonObject.optString("order_no");
            String wx_appid = jsonObject.optString("wx_appid");

            // Array order is cashier_url, order_no, wx_appid; missing values are empty strings.
            return new String[]{cashier_url, order_no, wx_appid};

        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }
    }

    public String parseQueryOrderResponse(String response) {
        String pay_status = "";
        try {
            JSONObject jsonObject = checkIsJSONObject(response);
            checkJSONResponse(jsonObject);
            pay_status = jsonObject.optString("pay_status");

        } catch (JSONException e) {
            // A JSON parse failure is reported here with E_JSON_PARES_ERROR instead of wrapping
            // the JSONException, so the original exception is not passed on.
            throw new ObraTixExceptionCode(ObraTixExceptionCode.E_JSON_PARES_ERROR);
        }
        return pay_status;
    }

    public void parseRefreshTokenResponse(String response, Context context) {
        try {
            // Only the access key and the expiries are refreshed; uid, name and activation keep
            // their values.
            JSONObject jsonObject = checkIsJSONObject(response);
            checkJSONResponse(jsonObject);
            mAccessKey = jsonObject.optString("access_key", "");
            mExpires = parseExpires(jsonObject, context);
        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }
    }

    public void parseRenewResponse(String response, Context context) {
        try {
            JSONObject jsonObject = checkIsJSONObject(response);

            // Unlike parseLoginResponse, the code is checked before any field is written or
            // parseExpires runs, so a failed renewal leaves the session unchanged.
            int code = jsonObject.optInt("code", -1);
            if (code != 0 && code != 500001) {
                String message = jsonObject.optString("message", "invalid response");
                throw new ObraTixExceptionCode(code, message, jsonObject);
            } else {
                mActivate = code != 500001;
            }

            mMid = jsonObject.optString("uid");

            mAccessKey = jsonObject.optString("access_key");

            mExpires = parseExpires(jsonObject, context);
        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }
    }

    public String parseRegisterResponse(Context context, String response) {

        String uid;

        try {
            JSONObject jsonObject = checkIsJSONObject(response);
            checkJSONResponse(jsonObject);

            // getString throws JSONException when uid is absent, and that becomes
            // ObraTixExceptionCode.
            uid = jsonObject.getString("uid");
            // Reads the cached user, replaces only its uid and writes it back through a second
            // UserCache; the uid text must be a base-10 integer for Integer.valueOf.
            UserParcelable user = new UserCache(context).getUser();
            user.uid = Integer.valueOf(uid);

            new UserCache(context).saveUser(user);
        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }

        return uid;
    }

    public void parseGetCountry(Context mContext, String response) {
        String countryList;

        try {
            JSONObject jsonObject = checkIsJSONObject(response);
            checkJSONResponse(jsonObject);

            // countryList is a string holding another JSON object, so it is parsed again and its
            // "list" array read; every entry needs id, cname and country_id, or the whole call
            // fails.
            countryList = jsonObject.getString("countryList");
            JSONObject countryJson = new JSONObject(countryList);
            JSONArray jsonArray = countryJson.getJSONArray("list");

            List<AccountInfo> accountList = new ArrayList<AccountInfo>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                int id = jo.getInt("id");
                String cname = jo.getString("cname");
                int country_id = jo.getInt("country_id");
                AccountInfo accountinfo = new AccountInfo(id, cname, country_id);
                accountList.add(accountinfo);
            }

            // The shared AreaData.countries list is replaced only when at least one country was
            // parsed, so an empty list keeps the previous contents.
            if (accountList != null && accountList.size() > 0) {
                AreaData.countries.clear();
                AreaData.countries.addAll(accountList);
            }
        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }
    }


    public static CouponInfo parseGetCouponResponse(Context context, String response) {
        CouponInfo couponInfo = null;
        try {
            JSONObject jsonObject = checkIsJSONObject(response);
            // A non-zero code still throws ObraTixExceptionCode, because only JSONException is
            // caught below.
            checkJSONResponse(jsonObject);

            // has_coupon and coupon_no are required, and a missing one makes the method return
            // null.
            int hasCoupon = jsonObject.getInt("has_coupon");
            String couponNo = jsonObject.getString("coupon_no");

            // A coupon is built only when has_coupon is 1 and coupon_no is non-empty; otherwise
            // null is returned.
            if (hasCoupon == 1 && !TextUtils.isEmpty(couponNo)) {
                String title = jsonObject.getString("title");
                String item_name = jsonObject.getString("item_name");
                String item_desc = jsonObject.getString("item_desc");
                int coupon_status = jsonObject.getInt("coupon_status");
                String used_begin_time = jsonObject.getString("used_begin_time");
                String used_end_time = jsonObject.getString("used_end_time");

                couponInfo = new CouponInfo(couponNo, title, item_name, item_desc, coupon_status, used_begin_time, used_end_time);
            }
        } catch (JSONException e) {
            // Any missing or mistyped coupon field yields null rather than an exception.
            couponInfo = null;
        }

        return couponInfo;

    }

    public static void parseVerifyCouponResponse(Context context, String response) {
        try {
            JSONObject jsonObject = checkIsJSONObject(response);
            // Returns normally only when the server answers with code 0.
            checkJSONResponse(jsonObject);

        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }
    }

    public static NoticeInfo parseGetNoticeResponse(Context context, String response) {
        NoticeInfo noticeInfo = null;
        try {
            JSONObject jsonObject = checkIsJSONObject(response);
            checkJSONResponse(jsonObject);

            // checkJSONResponse has passed, so the code read here is always 0; open_login defaults
            // to 1, and the other fields default to 0 or an empty string.
            int notice_code = jsonObject.optInt("code");
            String notice_message = jsonObject.optString("message");
            int open_login = jsonObject.optInt("open_login", 1);
            int has_notice = jsonObject.optInt("has_notice");
            String title = jsonObject.optString("title");
            int type = jsonObject.optInt("type");
            String image_url = jsonObject.optString("image_url");
            String content = jsonObject.optString("content");
            long start_time = jsonObject.optLong("start_time");
            long end_time = jsonObject.optLong("end_time");

            noticeInfo = new NoticeInfo(notice_code, notice_message,
                    open_login, has_notice,
                    title, type, image_url, content,
                    start_time, end_time);
        } catch (JSONException e) {
            // 一般情况下这边是不会抛出异常的
            LogUtils.printExceptionStackTrace(e);
            throw new ObraTixExceptionCode(e);
        }

        return noticeInfo;
    }

    public static UnicomUser parseCheckBiliFreeDataUserResponse(String response) {
        UnicomUser unicomUser = null;
        try {
            JSONObject jsonObject = checkIsJSONObject(response);
            checkJSONResponse(jsonObject);

            // Missing fields become empty strings or 0 rather than errors.
            String ip = jsonObject.optString("ip");
            String pip = jsonObject.optString("pip");
            int flag = jsonObject.optInt("flag");
            int product = jsonObject.optInt("product");
            String mCode = jsonObject.optString("mCode");

            unicomUser = new UnicomUser(ip, pip, flag, product, mCode);

        } catch (JSONException e) {
            // 一般情况下这边是不会抛出异常的
            LogUtils.printExceptionStackTrace(e);
            throw new ObraTixExceptionCode(e);
        }

        return unicomUser;

    }

    public static UnicomUser parseGetFreeUrlResponse(String response) {
        UnicomUser unicomUser = null;
        try {
            JSONObject jsonObject = checkIsJSONObject(response);
            checkJSONResponse(jsonObject);

            // Without a data object an empty UnicomUser is returned instead of null.
            JSONObject dataObject = jsonObject.optJSONObject("data");
            if (null != dataObject) {
                String ip = dataObject.optString("ip");
                String pip = dataObject.optString("pip");
                int flag = dataObject.optInt("flag");
                int product = dataObject.optInt("product");
                String mCode = dataObject.optString("mCode");
                String target_url = dataObject.optString("target_url");
                unicomUser = new UnicomUser(ip, pip, flag, product, mCode, target_url);
            } else {
                unicomUser = new UnicomUser();
            }

        } catch (JSONException e) {
            // 一般情况下这边是不会抛出异常的
            LogUtils.printExceptionStackTrace(e);
            throw new ObraTixExceptionCode(e);
        }

        return unicomUser;

    }

    public static int parsePayConditionResponse(String response) {
        try {
            int is_adult = 1;
            JSONObject jsonObject = checkIsJSONObject(response);
            checkJSONResponse(jsonObject);
            // A missing is_adult counts as 1.
            is_adult = jsonObject.optInt("is_adult", 1);

            return is_adult;

        } catch (JSONException e) {
            // 一般情况下这边是不会抛出异常的
            LogUtils.printExceptionStackTrace(e);
            throw new ObraTixExceptionCode(e);
        }
    }

    /**
     * 新版获取publicKEY
     */
    public void parseNewRSAResponse(String response) {
        try {
            JSONObject jsonObject = checkIsJSONObject(response);

            // The code is read before checkJSONResponse, which throws for any non-zero value, so
            // it is 0 whenever the missing-key error below is raised.
            int code = jsonObject.optInt("code", -1);
            checkJSONResponse(jsonObject);

            // Reads "publickey" rather than the "rsa_key" field used by parseRSAResponse and
            // parseLoginRSATimeOut.
            String publicKey = jsonObject.optString("publickey");

            if (TextUtils.isEmpty(publicKey)) {
                String message = jsonObject.optString("message", "invalid response");
                throw new ObraTixExceptionCode(code, message, jsonObject);
            }

            RsaKeyInfo rsaKeyInfo = new RsaKeyInfo();

            publicKey = publicKey.replace("-----BEGIN PUBLIC KEY-----", "");
            publicKey = publicKey.replace("-----END PUBLIC KEY-----", "");
            publicKey = publicKey.trim();

            rsaKeyInfo.publicKey = publicKey;
            rsaKeyInfo.hash = jsonObject.optString("hash");
            rsaKeyInfo.timestamp = jsonObject.optInt("timestamp");
            mRsa = rsaKeyInfo;
        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }
    }

    /**
     * Resets the name and both avatars to the defaults from com.obratix.android.model.SdkConfig, a
     * different class from the SdkConfig used by parseExpires, then copies each non-empty text
     * field from accesstoken.
     */
    public void mergeMyInfo(ObraTixAuth accesstoken) {
        mUName = com.obratix.android.model.SdkConfig.defaultFaceText;
        mAvatar = com.obratix.android.model.SdkConfig.defaultAvatarUrl;
        mBig_Avatar = com.obratix.android.model.SdkConfig.defaultAvatarUrl;

        if (accesstoken != null) {
            if (!TextUtils.isEmpty(accesstoken.mUName)) {
                mUName = accesstoken.mUName;
            }

            if (!TextUtils.isEmpty(accesstoken.mAvatar)) {
                mAvatar = accesstoken.mAvatar;
            }

            if (!TextUtils.isEmpty(accesstoken.mBig_Avatar)) {
                mBig_Avatar = accesstoken.mBig_Avatar;
            }


            // Access key and uid are replaced only when non-empty; expiries, activation and RSA
            // data are never touched here.
            if (!TextUtils.isEmpty(accesstoken.mAccessKey)) {
                mAccessKey = accesstoken.mAccessKey;
            }

            if (!TextUtils.isEmpty(accesstoken.mMid)) {
                mMid = accesstoken.mMid;
            }

            // These ints are copied without a check, so an accesstoken still holding -1 or 0
            // overwrites values this object already had.
            realname_verified = accesstoken.realname_verified;

            h5_paid_download = accesstoken.h5_paid_download;
            h5_paid_download_sameSign = accesstoken.h5_paid_download_sameSign;

        }
    }


    /**
     * Rebuilds a session from a cached user and uses nickname for the display name;
     * mergeMyUserinfoCacheWithUser differs only in using username.
     */
    public static ObraTixAuth mergeMyUserinfoCache(UserParcelable user) {
        ObraTixAuth auth = new ObraTixAuth();
        auth.mMid = String.valueOf(user.uid);
        auth.mAccessKey = user.access_token;
        auth.mExpires = String.valueOf(user.expire_in);
        auth.mLongExpires = String.valueOf(user.long_expire_in);
        auth.mUName = user.nickname;
        auth.mAvatar = user.avatar;
        auth.mBig_Avatar = user.s_avatar;

        // Writes "true" back into the cached object when activation is null, so the passed user is
        // modified.
        if (null == user.activation) {
            user.activation = "true";
        }
        // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
        // false.
        auth.mActivate = Boolean.valueOf(user.activation);
        auth.realname_verified = user.realname_verified;

        auth.h5_paid_download = user.h5_paid_download;
        auth.h5_paid_download_sameSign = user.h5_paid_download_sameSign;
        return auth;
    }

    public static ObraTixAuth mergeMyUserinfoCacheWithUser(UserParcelable user) {
        ObraTixAuth auth = new ObraTixAuth();
        auth.mMid = String.valueOf(user.uid);
        auth.mAccessKey = user.access_token;
        auth.mExpires = String.valueOf(user.expire_in);
        auth.mLongExpires = String.valueOf(user.long_expire_in);
        auth.mUName = user.username;
        auth.mAvatar = user.avatar;
        auth.mBig_Avatar = user.s_avatar;

        if (null == user.activation) {
            user.activation = "true";
        }
        auth.mActivate = Boolean.valueOf(user.activation);
        auth.realname_verified = user.realname_verified;

        auth.h5_paid_download = user.h5_paid_download;
        auth.h5_paid_download_sameSign = user.h5_paid_download_sameSign;
        return auth;
    }

    /**
     * Tourist records carry no realname or h5 fields, so those stay at 0, -1 and -1 from the
     * default constructor.
     */
    public static ObraTixAuth mergeTouristUserinfoCacheWithUser(TouristUserParceable user) {
        ObraTixAuth auth = new ObraTixAuth();
        auth.mMid = String.valueOf(user.uid);
        auth.mAccessKey = user.access_token;
        auth.mExpires = String.valueOf(user.expire_in);
        auth.mLongExpires = String.valueOf(user.long_expire_in);
        auth.mUName = user.nickname;
        auth.mAvatar = user.avatar;
        auth.mBig_Avatar = user.s_avatar;

        if (null == user.activation) {
            user.activation = "true";
        }
        auth.mActivate = Boolean.valueOf(user.activation);
        return auth;
    }


    public static void checkJSONResponse(JSONObject jsonObject) {
        // A missing code defaults to -1 and therefore throws, so every accepted response must
        // carry code 0 explicitly.
        int code = jsonObject.optInt("code", -1);
        if (code != 0) {
            String message = jsonObject.optString("message", "invalid response");
            throw new ObraTixExceptionCode(code, message, jsonObject);
        }
    }

    public static String parseResponse4Water(String response) {
        String key = "";
        try {
            JSONObject jsonAll = checkIsJSONObject(response);
            checkJSONResponse(jsonAll);
            // Returns an empty string when the key field is absent.
            key = jsonAll.optString("key");
        } catch (JSONException e) {
            throw new ObraTixExceptionCode(e);
        }
        return key;
    }

    public static JSONObject checkIsJSONObject(String response) throws JSONException {
        // Null or empty text throws -10002; JSONTokener.nextValue reads only the first value, so
        // text that starts with an array, string or number throws -10001, and malformed text
        // throws JSONException for the caller to wrap.
        if (TextUtils.isEmpty(response)) {
            throw new ObraTixExceptionCode(-10002);
        }

        Object jsonObject = new JSONTokener(response).nextValue();
        if (jsonObject != null && jsonObject instanceof JSONObject) {
            return (JSONObject) jsonObject;
        }

        throw new ObraTixExceptionCode(-10001);
    }

    /**
     * The read order must match writeToParcel exactly.
     */
    protected ObraTixAuth(Parcel in) {
        mMid = in.readString();
        mAccessKey = in.readString();
        mExpires = in.readString();
        mLongExpires = in.readString();
        mUName = in.readString();
        mAvatar = in.readString();
        mBig_Avatar = in.readString();
        // The boolean travels as one byte, 1 for true.
        mActivate = in.readByte() != 0;
        // Nested objects are read with their own class loaders, and nulls written by
        // writeParcelable come back as null.
        mRsa = in.readParcelable(RsaKeyInfo.class.getClassLoader());
        mCoupon = in.readParcelable(CouponInfo.class.getClassLoader());
        mNotice = in.readParcelable(NoticeInfo.class.getClassLoader());
        h5_paid_download = in.readInt();
        h5_paid_download_sameSign = in.readInt();
        // realname_verified is written last even though it is declared earlier, so the order here
        // follows writeToParcel, not the field list.
        realname_verified = in.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMid);
        dest.writeString(mAccessKey);
        dest.writeString(mExpires);
        dest.writeString(mLongExpires);
        dest.writeString(mUName);
        dest.writeString(mAvatar);
        dest.writeString(mBig_Avatar);
        dest.writeByte((byte) (mActivate ? 1 : 0));
        dest.writeParcelable(mRsa, flags);
        dest.writeParcelable(mCoupon, flags);
        dest.writeParcelable(mNotice, flags);
        dest.writeInt(h5_paid_download);
        dest.writeInt(h5_paid_download_sameSign);
        dest.writeInt(realname_verified);
    }

    /**
     * Raw Creator type; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public ObraTixAuth createFromParcel(Parcel in) {
            return new ObraTixAuth(in);
        }

        public ObraTixAuth[] newArray(int size) {
            return new ObraTixAuth[size];
        }
    };

    @Override
    public String toString() {
        // mLongExpires, realname_verified and the h5 fields are left out of this text.
        return "ObraTixAuth [mMid=" + mMid + ", mAccessKey=" + mAccessKey
                + ", mExpires=" + mExpires + ", mUName=" + mUName
                + ", mAvatar=" + mAvatar + ", mBig_Avatar=" + mBig_Avatar
                + ", mActivate=" + mActivate + ", mRsa=" + mRsa
                + ", mCoupon=" + mCoupon + ", mNotice=" + mNotice + "]";
    }
}
