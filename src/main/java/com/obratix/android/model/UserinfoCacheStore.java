/*
 * Keeps a single UserinfoCache serialized under "userinfo_cache". It holds two maps of
 * UserParcelable, one keyed by username and one by uid. Each mutator loads the whole cache (or a
 * new empty one), changes one map entry and serializes the whole object back. The saveAuth methods
 * first copy the token, expiry, avatar, verification and download fields from an ObraTixAuth onto
 * the user and set the last login time before storing it.
 */
package com.obratix.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.utils.SerializeUtils;

public class UserinfoCacheStore extends BaseSecureCache {
    public UserinfoCacheStore(Context context) {
        super(context, "userinfoCache", false);
    }

    public UserinfoCache getUserinfoCache() {
        UserinfoCache result = (UserinfoCache) SerializeUtils.deserialize(get("userinfo_cache"));
        if (result == null) {
            return new UserinfoCache();
        }
        return result;
    }

    public void saveUserinfoCache(UserinfoCache cache) {
        put("userinfo_cache", SerializeUtils.serialize(cache));
    }

    /**
     * An existing entry with the same username is replaced.
     */
    public void addUser(UserParcelable user) {
        UserinfoCache mCacheUserinfo = getUserinfoCache();
        mCacheUserinfo.mUserinfoList.put(user.username, user);
        saveUserinfoCache(mCacheUserinfo);
    }

    public void removeUserByName(String username, UserParcelable user) {
        UserinfoCache mCacheUserinfo = getUserinfoCache();
        mCacheUserinfo.mUserinfoList.remove(user.username);
        saveUserinfoCache(mCacheUserinfo);
    }

    /**
     * Only the uid map is touched; the username map keeps any entry for the same account.
     */
    public void removeUserByUid(String uid, UserParcelable user) {
        UserinfoCache mCacheUserinfo = getUserinfoCache();
        mCacheUserinfo.mUserinfoUidList.remove(uid);
        saveUserinfoCache(mCacheUserinfo);
    }

    public void saveAuthUserByUid(UserParcelable user, ObraTixAuth auth) {
        user.access_token = auth.mAccessKey;
        user.refresh_token = auth.mAccessKey;
        // Expiry strings are parsed only when non-empty; otherwise the user's previous expire_in
        // stays. Long.valueOf throws NumberFormatException for non-numeric text, and then nothing
        // is saved.
        if (!TextUtils.isEmpty(auth.mExpires)) {
            user.expire_in = Long.valueOf(auth.mExpires);
        }
        if (!TextUtils.isEmpty(auth.mLongExpires)) {
            user.long_expire_in = Long.valueOf(auth.mLongExpires);
        }
        // Both avatar fields receive the same value.
        user.avatar = auth.mAvatar;
        user.s_avatar = auth.mAvatar;
        // Last login time comes from SdkConfig.getCurrentServerTime().
        user.last_login_time = com.obratix.android.api.SdkConfig.getCurrentServerTime();
        user.realname_verified = auth.realname_verified;
        user.h5_paid_download = auth.h5_paid_download;
        user.h5_paid_download_sameSign = auth.h5_paid_download_sameSign;
        UserinfoCache mCacheUserinfo = getUserinfoCache();
        // The key is the uid as a string, e.g. uid 42 is stored under "42".
        mCacheUserinfo.mUserinfoUidList.put(String.valueOf(user.uid), user);
        saveUserinfoCache(mCacheUserinfo);
    }

    /**
     * Unlike saveAuthUserByUid, this also sets uid from auth.mMid and stores the user in the
     * username map instead of the uid map.
     */
    public void saveAuthUser(UserParcelable user, ObraTixAuth auth) {
        user.access_token = auth.mAccessKey;
        // Integer.valueOf throws NumberFormatException if mMid is not a decimal integer, before
        // any field is written or anything is saved.
        user.uid = Integer.valueOf(auth.mMid);
        user.refresh_token = auth.mAccessKey;
        if (!TextUtils.isEmpty(auth.mExpires)) {
            user.expire_in = Long.valueOf(auth.mExpires);
        }
        if (!TextUtils.isEmpty(auth.mLongExpires)) {
            user.long_expire_in = Long.valueOf(auth.mLongExpires);
        }
        user.avatar = auth.mAvatar;
        user.s_avatar = auth.mAvatar;
        user.realname_verified = auth.realname_verified;
        user.last_login_time = com.obratix.android.api.SdkConfig.getCurrentServerTime();
        user.h5_paid_download = auth.h5_paid_download;
        user.h5_paid_download_sameSign = auth.h5_paid_download_sameSign;
        UserinfoCache mCacheUserinfo = getUserinfoCache();
        mCacheUserinfo.mUserinfoList.put(user.username, user);
        saveUserinfoCache(mCacheUserinfo);
    }
}
