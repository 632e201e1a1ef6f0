package com.obratix.android.model;

import android.content.Context;

import com.obratix.android.utils.SerializeUtils;

public class TouristCache extends BaseSecureCache {
    public TouristCache(Context context) {
        super(context, "TouristLogin", false);
    }

    public TouristUserParceable getTouristUser() {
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
        putToken("tourist", objectStr);
    }
}
