/*
 * Serializable record of a tourist login: uid, nickname, tokens, avatars, login timing and flags.
 * toString masks the original password. copy builds a field-by-field duplicate that shares the
 * same String references, which is harmless because strings are immutable.
 */
package com.obratix.android.model;

import java.io.Serializable;

/**
 * 游客信息model
 *
 */
public class TouristUserParceable implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized instances readable after compatible class
     * changes, instead of the JVM computing a new one.
     */
    private static final long serialVersionUID = -7574168478161916834L;

    public int uid;            //用户uid
    public String nickname;    //用户昵称
    public String original_password;    //原始密码

    public String access_token;    //授权码
    public String avatar;        //用户头像
    public String s_avatar;        //用户头像(原图)
    public String refresh_token;
    public String activation;

    public long last_login_time;    //上次登录时间
    public long expire_in;            //授权时间
    public boolean is_fast_reg;    //是否账密注册
    public boolean is_login;        //是否已登录过
    public long long_expire_in;

    public int realname_verified=0;
    /**
     * long_expire_in and realname_verified are not printed. The original password shows as ***
     * when set and null otherwise.
     */
    @Override
    public String toString() {
        return "TouristUserParceable [uid=" + uid + ", nickname=" + nickname
                + ", original_password=" + (original_password == null ? null : "***") + ", access_token="
                + access_token + ", avatar=" + avatar + ", s_avatar="
                + s_avatar + ", refresh_token=" + refresh_token
                + ", activation=" + activation + ", last_login_time="
                + last_login_time + ", expire_in=" + expire_in
                + ", is_fast_reg=" + is_fast_reg + ", is_login=" + is_login
                + "]";
    }

    /**
     * Copies all fourteen fields. A field added to the class must also be added here, or copies
     * will carry its default value.
     */
    public TouristUserParceable copy() {
        TouristUserParceable newModel = new TouristUserParceable();
        newModel.uid = this.uid;
        newModel.nickname = this.nickname;
        newModel.original_password = this.original_password;
        newModel.access_token = this.access_token;
        newModel.avatar = this.avatar;
        newModel.s_avatar = this.s_avatar;
        newModel.refresh_token = this.refresh_token;
        newModel.activation = this.activation;
        newModel.last_login_time = this.last_login_time;
        newModel.expire_in = this.expire_in;
        newModel.is_fast_reg = this.is_fast_reg;
        newModel.is_login = this.is_login;
        newModel.long_expire_in = this.long_expire_in;
        newModel.realname_verified = this.realname_verified;
        return newModel;
    }

}
