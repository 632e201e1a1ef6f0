/*
 * Stores one UNamePwdMap serialized under "uname_pwd_map" in the "usernamelist" cache, which is
 * opened with withAccessToken true. getUnamePwdMap returns a new empty map object when
 * deserialization yields null.
 */
package com.obratix.android.model;

import android.content.Context;

import com.obratix.android.utils.SerializeUtils;

public class UsernamePasswordCache extends BaseSecureCache {
    public UsernamePasswordCache(Context context) {
        super(context, "usernamelist", true);
    }

    public UNamePwdMap getUnamePwdMap() {
        UNamePwdMap result = (UNamePwdMap) SerializeUtils.deserialize(get("uname_pwd_map"));
        if (result == null) {
            return new UNamePwdMap();
        }
        return result;
    }

    public void saveUnamePwdMap(UNamePwdMap map) {
        put("uname_pwd_map", SerializeUtils.serialize(map));
    }
}
