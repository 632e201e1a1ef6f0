/*
 * Holds one payment request's fields, all public and set directly, and is Parcelable so it can
 * travel in an Intent. The Parcel constructor and writeToParcel must handle the same fields in the
 * same order and with matching types. A new field must be added at the same position in both, or
 * every later field is read from the wrong bytes.
 */
package com.obratix.android.helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一次支付请求的参数，由ActivityLauncher.pay填写，经Intent传给PrePayActivity与PaymentActivity
 */
public class PayRequest implements Parcelable {
    public int uid;
    public String username;
    public String role;
    public String channel_id;
    public String game_id;
    public int game_money;
    public String merchant_id;
    public int money;
    // 下单时间，使用服务器时间
    public long timestemp;
    public String out_trade_no;
    public String item_name;
    public String item_desc;
    public String version;
    public String zone_id;
    public String extension_info;
    public String notify_url;
    public String order_sign;

    /**
     * No-arg constructor for building a request field by field.
     */
    public PayRequest() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; uid, game_money and money are ints and
     * timestemp is a long, so each read must match its write type.
     */
    protected PayRequest(Parcel in) {
        uid = in.readInt();
        username = in.readString();
        role = in.readString();
        channel_id = in.readString();
        game_id = in.readString();
        game_money = in.readInt();
        merchant_id = in.readString();
        money = in.readInt();
        timestemp = in.readLong();
        out_trade_no = in.readString();
        item_name = in.readString();
        item_desc = in.readString();
        version = in.readString();
        zone_id = in.readString();
        extension_info = in.readString();
        notify_url = in.readString();
        order_sign = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(username);
        dest.writeString(role);
        dest.writeString(channel_id);
        dest.writeString(game_id);
        dest.writeInt(game_money);
        dest.writeString(merchant_id);
        dest.writeInt(money);
        // Written with writeLong to match readLong in the Parcel constructor; an int write here
        // would misalign every field after it.
        dest.writeLong(timestemp);
        dest.writeString(out_trade_no);
        dest.writeString(item_name);
        dest.writeString(item_desc);
        dest.writeString(version);
        dest.writeString(zone_id);
        dest.writeString(extension_info);
        dest.writeString(notify_url);
        dest.writeString(order_sign);
    }

    /**
     * Android looks up this static CREATOR by name to rebuild the object on the receiving side,
     * and uses newArray for arrays.
     */
    public static final Creator<PayRequest> CREATOR = new Creator<PayRequest>() {
        @Override
        public PayRequest createFromParcel(Parcel in) {
            return new PayRequest(in);
        }

        @Override
        public PayRequest[] newArray(int size) {
            return new PayRequest[size];
        }
    };
}
