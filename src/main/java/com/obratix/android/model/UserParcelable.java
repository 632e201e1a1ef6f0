/*
 * Serializable user record stored by the user caches: identity, credentials, tokens, avatars,
 * expiry times and account flags. toString hides both password fields through mask. copy
 * duplicates every field, so a cached user can be edited without touching the stored object.
 */
package com.obratix.android.model;

import android.annotation.SuppressLint;

import java.io.Serializable;

/**
 * 用户信息模板
 */
@SuppressLint("ParcelCreator")
public class UserParcelable implements Serializable {
    private static final long serialVersionUID = -4631826264873064818L;

    public int uid;            //用户uid
    public String username;    //用户名
    public String password;    //密码
    public String nickname;    //用户昵称
    public String original_password;    //原始密码

    public String access_token;    //授权码
    public String avatar;        //用户头像
    public String s_avatar;        //用户头像(大)
    public String refresh_token;
    public String activation;

    public long last_login_time;    //上次登录时间
    public long expire_in;            //授权时间
    public boolean is_fast_reg;    //是否账密注册
    public boolean is_original_password;    //是否游客登录
    public String remember_passwrod;
    public long long_expire_in;
    public int realname_verified = 0;
    /**
     * -1 is the starting value for both h5 download flags. ProviderHelper overwrites them from the
     * auth object on login and on user info updates.
     */
    public int h5_paid_download = -1;
    public int h5_paid_download_sameSign=-1;

    @Override
    public String toString() {
        // The two h5 flags are appended with no labels, straight after is_original_password.
        // false, -1 and -1 print as is_original_password=false-1-1. remember_passwrod,
        // long_expire_in and realname_verified are not printed.
        return "UserParcelable [uid=" + uid + ", username=" + username + ", password=" + mask(password) + ", nickname="
                + nickname + ", original_password=" + mask(original_password) + ", access_token=" + access_token + ", avatar=" + avatar + ", s_avatar=" + s_avatar + ", refresh_token=" + refresh_token + ", activation="
                + activation + ", last_login_time=" + last_login_time + ", expire_in=" + expire_in + ", is_fast_reg="
                + is_fast_reg + ", is_original_password=" + is_original_password+h5_paid_download+h5_paid_download_sameSign +"]";
    }

    /**
     * Null stays null, so a missing password can be told apart from a set one, whose text never
     * appears in the output.
     */
    private static String mask(String value) {
        return value == null ? null : "***";
    }

    /**
     * Copies all nineteen fields. A field added to the class must also be added here, or copies
     * will carry its default value.
     */
    public UserParcelable copy() {
        UserParcelable newModel = new UserParcelable();
        newModel.uid = this.uid;
        newModel.username = this.username;
        newModel.password = this.password;
        newModel.nickname = this.nickname;
        newModel.original_password = this.original_password;
        newModel.access_token = this.access_token;
        newModel.avatar = this.avatar;
        newModel.s_avatar = this.s_avatar;
        newModel.refresh_token = this.refresh_token;
        newModel.activation = this.activation;
        newModel.last_login_time = this.last_login_time;
        newModel.expire_in = this.expire_in;
        newModel.long_expire_in = this.long_expire_in;
        newModel.is_fast_reg = this.is_fast_reg;
        newModel.is_original_password = this.is_original_password;
        newModel.remember_passwrod = this.remember_passwrod;
        newModel.realname_verified = this.realname_verified;
        newModel.h5_paid_download = this.h5_paid_download;
        newModel.h5_paid_download_sameSign = this.h5_paid_download_sameSign;
        return newModel;
    }

}
