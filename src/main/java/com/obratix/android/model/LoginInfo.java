/*
 * Plain holder for a signed-in account's token, refresh token, user id and nickname, with a getter
 * and setter for each. It has no logic and only the default constructor, so every field starts
 * null.
 */
package com.obratix.android.model;

public class LoginInfo {
    private String token;
    private String refreshToken;
    private String userId;
    private String nickname;

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
