/*
 * Builds a fresh ListView-backed PopupWindow each time show runs, so it always lists the current
 * AreaData.countries. Picking a row writes the row index into the shared AreaData.selectedIndex
 * and puts the country name into nameView. The popup is then released, so the next show starts
 * from scratch.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obratix.android.model.AccountInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 国家/地区选择弹窗：列出AreaData.countries，选中后更新AreaData.selectedIndex和名称控件
 */
public class AreaPopup {

    private Context context;
    private TextView nameView;
    private View widthView;
    private View heightView;
    private View anchorView;
    private PopupWindow popupWindow;

    /**
     * @param nameView   显示选中地区名称的控件
     * @param widthView  弹窗宽度取此控件的宽度
     * @param heightView 弹窗高度取此控件的高度
     * @param anchorView 弹窗显示在此控件下方
     */
    public AreaPopup(Context context, TextView nameView, View widthView, View heightView, View anchorView) {
        this.context = context;
        this.nameView = nameView;
        this.widthView = widthView;
        this.heightView = heightView;
        this.anchorView = anchorView;
    }

    public void show() {
        // A popup closed by an outside tap is still non-null but no longer showing, so show builds
        // a new one instead of returning.
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        // 每次重新读取列表，服务器列表可能已更新
        List<String> names = new ArrayList<String>();
        for (AccountInfo info : AreaData.countries) {
            names.add(info.getName());
        }
        ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // 白底黑字，不随主题变化
                TextView item = (TextView) super.getView(position, convertView, parent);
                item.setTextColor(Color.BLACK);
                return item;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions equal indexes into AreaData.countries because names was filled in
                // the same order.
                AreaData.selectedIndex = position;
                nameView.setText(AreaData.countries.get(position).getName());
                release();
            }
        });
        // Before layout a view reports width and height 0; then the popup falls back, e.g. a
        // 0-wide widthView gives MATCH_PARENT and a 0-high heightView gives WRAP_CONTENT.
        int width = widthView.getWidth() > 0 ? widthView.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = heightView.getHeight() > 0 ? heightView.getHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
        popupWindow = new PopupWindow(listView, width, height);
        // A background drawable is set so that, with outside touch enabled, tapping outside
        // dismisses the popup; focusable lets the list receive key and back events.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchorView);
    }

    /**
     * 关闭弹窗（界面销毁时调用）
     */
    public void release() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
