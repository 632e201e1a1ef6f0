package com.obratix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 登录前的公告（notice.list 返回）
 */
public class NoticeInfo implements Parcelable {
    private int code;
    private String message;
    /** 1：公告可关闭，关闭后继续登录 */
    private int openLogin;
    /** 1：有公告需要显示 */
    private int hasNotice;
    private String title;
    /** 1：文字公告，2：图片公告 */
    private int type;
    private String imageUrl;
    private String content;
    private long startTime;
    private long endTime;

    public NoticeInfo(int code, String message, int openLogin, int hasNotice, String title, int type,
                      String imageUrl, String content, long startTime, long endTime) {
        this.code = code;
        this.message = message;
        this.openLogin = openLogin;
        this.hasNotice = hasNotice;
        this.title = title;
        this.type = type;
        this.imageUrl = imageUrl;
        this.content = content;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    protected NoticeInfo(Parcel in) {
        code = in.readInt();
        message = in.readString();
        openLogin = in.readInt();
        hasNotice = in.readInt();
        title = in.readString();
        type = in.readInt();
        imageUrl = in.readString();
        content = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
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
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeInt(openLogin);
        dest.writeInt(hasNotice);
        dest.writeString(title);
        dest.writeInt(type);
        dest.writeString(imageUrl);
        dest.writeString(content);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
    }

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
