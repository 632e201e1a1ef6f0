/*
 * Stores one UserParcelable as a serialized string under "user" in the "login" cache. getUser
 * returns a fresh empty UserParcelable instead of null when deserialization yields null.
 */
package com.obratix.android.model;

import android.content.Context;

import com.obratix.android.utils.SerializeUtils;

public class UserCache extends BaseSecureCache {
    public UserCache(Context context) {
        super(context, "login", false);
    }

    public UserParcelable getUser() {
        UserParcelable result = (UserParcelable) SerializeUtils.deserialize(get("user"));
        if (result == null) {
            return new UserParcelable();
        }
        return result;
    }

    public void saveUser(UserParcelable user) {
        put("user", SerializeUtils.serialize(user));
    }
}
