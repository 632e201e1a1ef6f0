/*
 * A plain ScrollView subclass that adds no behaviour and, having only the attribute constructor,
 * can only be created from XML.
 */
package com.obratix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 登录/注册表单的滚动容器
 */
public class APScrollView extends ScrollView {

    public APScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
