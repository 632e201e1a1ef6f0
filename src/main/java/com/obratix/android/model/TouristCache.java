/*
 * Persists one guest-user object as a serialized string in the "TouristLogin" cache and writes a
 * second copy into the shared token store. Reads prefer the per-cache copy and fall back to the
 * token copy.
 */
package com.obratix.android.model;

import android.content.Context;

import com.obratix.android.utils.SerializeUtils;

public class TouristCache extends BaseSecureCache {
    public TouristCache(Context context) {
        super(context, "TouristLogin", false);
    }

    public TouristUserParceable getTouristUser() {
        // Lookup order is per-cache "tourist_user" first, then token "tourist". If neither yields
        // an object, a new empty TouristUserParceable is returned, so callers never get null.
        TouristUserParceable result = (TouristUserParceable) SerializeUtils.deserialize(get("tourist_user"));
        if (result == null) {
            result = (TouristUserParceable) SerializeUtils.deserialize(getToken("tourist"));
            if (result == null) {
                result = new TouristUserParceable();
            } else {
                return result;
            }
        }
        return result;
    }

    public void saveTouristUser(TouristUserParceable user) {
        String objectStr = SerializeUtils.serialize(user);
        put("tourist_user", objectStr);
        // This duplicate in the token store is the copy that getTouristUser falls back to.
        putToken("tourist", objectStr);
    }

    /**
     * 清除游客登录信息，包括getTouristUser回退读取的token副本（token存储中只有该项）
     */
    public void clearTouristUser() {
        clear();
        clearToken();
    }
}
