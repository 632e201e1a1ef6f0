/*
 * Coupon record with getters only, made Parcelable so it can be passed in a Parcel. The start and
 * end times are kept as the strings given to the constructor and are never parsed into dates.
 */
package com.obratix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 登录后可领取的游戏礼券（book.game.coupon 返回）
 */
public class CouponInfo implements Parcelable {
    private String couponNo;
    private String title;
    private String itemName;
    private String itemDesc;
    private String usedBeginTime;
    private String usedEndTime;

    public CouponInfo(String couponNo, String title, String itemName, String itemDesc, int couponStatus,
                      String usedBeginTime, String usedEndTime) {
        this.couponNo = couponNo;
        this.title = title;
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.usedBeginTime = usedBeginTime;
        this.usedEndTime = usedEndTime;
    }

    /**
     * Reads the six strings in the order writeToParcel writes them; any reordering or new field
     * must change both methods together.
     */
    protected CouponInfo(Parcel in) {
        couponNo = in.readString();
        title = in.readString();
        itemName = in.readString();
        itemDesc = in.readString();
        usedBeginTime = in.readString();
        usedEndTime = in.readString();
    }

    /** 礼券编号，领取时提交给服务器 */
    public String getCouponId() {
        return couponNo;
    }

    public String getTitle() {
        return title;
    }

    /** 礼券内容（item_name） */
    public String getValue() {
        return itemName;
    }

    /** 礼券说明（item_desc），显示在内容之后 */
    public String getUnit() {
        return itemDesc;
    }

    /**
     * Returned as the raw string given to the constructor; callers format or compare it
     * themselves.
     */
    public String getStartTime() {
        return usedBeginTime;
    }

    public String getEndTime() {
        return usedEndTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(couponNo);
        dest.writeString(title);
        dest.writeString(itemName);
        dest.writeString(itemDesc);
        dest.writeString(usedBeginTime);
        dest.writeString(usedEndTime);
    }

    /**
     * Required by Parcelable; rebuilds a CouponInfo through the protected Parcel constructor.
     */
    public static final Creator<CouponInfo> CREATOR = new Creator<CouponInfo>() {
        @Override
        public CouponInfo createFromParcel(Parcel in) {
            return new CouponInfo(in);
        }

        @Override
        public CouponInfo[] newArray(int size) {
            return new CouponInfo[size];
        }
    };
}
