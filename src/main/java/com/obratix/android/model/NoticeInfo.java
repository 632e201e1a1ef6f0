/*
 * Holds the parts of a pre-login notice that decide whether it is shown, whether it can be closed,
 * and whether it shows text or an image. Three ints and two strings are parcelled. The Parcel
 * constructor must read them in the order writeToParcel writes them.
 */
package com.obratix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 登录前的公告（notice.list 返回）
 */
public class NoticeInfo implements Parcelable {
    /** 1：公告可关闭，关闭后继续登录 */
    private int openLogin;
    /** 1：有公告需要显示 */
    private int hasNotice;
    /** 1：文字公告，2：图片公告 */
    private int type;
    private String imageUrl;
    private String content;

    public NoticeInfo(int code, String message, int openLogin, int hasNotice, String title, int type,
                      String imageUrl, String content, long startTime, long endTime) {
        this.openLogin = openLogin;
        this.hasNotice = hasNotice;
        this.type = type;
        this.imageUrl = imageUrl;
        this.content = content;
    }

    /**
     * Order is openLogin, hasNotice, type, then imageUrl and content; keep it in step with
     * writeToParcel.
     */
    protected NoticeInfo(Parcel in) {
        openLogin = in.readInt();
        hasNotice = in.readInt();
        type = in.readInt();
        imageUrl = in.readString();
        content = in.readString();
    }

    /** 是否显示公告（has_notice） */
    public int getEnabled() {
        return hasNotice;
    }

    /** 公告是否可关闭（open_login） */
    public int getClosable() {
        return openLogin;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(openLogin);
        dest.writeInt(hasNotice);
        dest.writeInt(type);
        dest.writeString(imageUrl);
        dest.writeString(content);
    }

    /**
     * Required by Parcelable; rebuilds a NoticeInfo through the protected Parcel constructor.
     */
    public static final Creator<NoticeInfo> CREATOR = new Creator<NoticeInfo>() {
        @Override
        public NoticeInfo createFromParcel(Parcel in) {
            return new NoticeInfo(in);
        }

        @Override
        public NoticeInfo[] newArray(int size) {
            return new NoticeInfo[size];
        }
    };
}
