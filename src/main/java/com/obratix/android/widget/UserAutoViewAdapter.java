/*
 * An adapter that shows each name in mList in an inflated row and reports taps on a row's delete
 * control together with the row's position. Positions index mList directly, so after removing an
 * entry the caller must call notifyDataSetChanged before old positions are used again.
 */
package com.obratix.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obratix.android.utils.ResourceIds;

import java.util.ArrayList;
import java.util.List;

/**
 * 记住的账号列表：每行为用户名和删除按钮（布局obratix_item_userauto）
 */
public class UserAutoViewAdapter extends BaseAdapter {

    public interface DelOnClickListener {
        void delOnClick(View v, int position);
    }

    /** 用户名列表，调用方直接增删后调用notifyDataSetChanged */
    public List<String> mList = new ArrayList<String>();
    private final LayoutInflater inflater;
    private DelOnClickListener delOnClickListener;

    public UserAutoViewAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setDelOnClickListener(DelOnClickListener listener) {
        this.delOnClickListener = listener;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Offered rows are reused, and a new row is inflated only when none is offered.
        if (row == null) {
            row = inflater.inflate(ResourceIds.LayoutRes.obratixItemUserauto, parent, false);
        }
        TextView nameView = (TextView) row.findViewById(ResourceIds.IdRes.obratixIdItemUserautoUser);
        nameView.setText(mList.get(position));
        // A new listener is set on every bind so that a recycled row reports its current position,
        // not the one it was first built for. The callback receives the delete view, not the row.
        row.findViewById(ResourceIds.IdRes.obratixIdItemUseraotuDel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delOnClickListener != null) {
                    delOnClickListener.delOnClick(v, position);
                }
            }
        });
        return row;
    }
}
