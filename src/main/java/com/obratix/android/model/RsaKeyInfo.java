/*
 * Mutable holder for an RSA public key response, filled through its public fields after the no-arg
 * constructor and made Parcelable.
 */
package com.obratix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 登录密码加密用的RSA公钥（rsa / newRsa 返回）
 */
public class RsaKeyInfo implements Parcelable {
    /** 公钥，已去掉PEM首尾行 */
    public String publicKey;
    /** 服务器随公钥返回的hash */
    public String hash;
    public int timestamp;

    public RsaKeyInfo() {
    }

    /**
     * timestamp is an int, so it is read with readInt to match writeInt; the order is publicKey,
     * hash, timestamp.
     */
    protected RsaKeyInfo(Parcel in) {
        publicKey = in.readString();
        hash = in.readString();
        timestamp = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(publicKey);
        dest.writeString(hash);
        dest.writeInt(timestamp);
    }

    public static final Creator<RsaKeyInfo> CREATOR = new Creator<RsaKeyInfo>() {
        @Override
        public RsaKeyInfo createFromParcel(Parcel in) {
            return new RsaKeyInfo(in);
        }

        @Override
        public RsaKeyInfo[] newArray(int size) {
            return new RsaKeyInfo[size];
        }
    };
}
