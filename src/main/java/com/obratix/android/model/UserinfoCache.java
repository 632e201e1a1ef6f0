/*
 * Serializable container of two raw maps: one list of stored user info, and one keyed by uid that
 * holds the tourist or regular flag described below.
 */
package com.obratix.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 将所有登录认证过的用户都存在此表
 *
 */
public class UserinfoCache implements Serializable {
    private static final long serialVersionUID = 1703718200488885454L;
    /**
     * 用户信息列表
     */
    public Map mUserinfoList = new HashMap();
    /**
     * key:uid
     * value = is_original_password：true 游客账号 false 普通账号
     */
    public Map mUserinfoUidList = new HashMap();
    public UserinfoCache() {
    }

    /**
     * Keeps the given maps as they are, without copying, so later changes made by the caller show
     * up here. Null arguments replace the empty default maps.
     */
    public UserinfoCache(Map userinfoList, Map userinfoUidList) {
        mUserinfoList = userinfoList;
        this.mUserinfoUidList = userinfoUidList;
    }

}
