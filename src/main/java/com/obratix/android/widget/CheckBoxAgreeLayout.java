/*
 * Inflates an agreement checkbox and a link button into itself. It exposes the checkbox state and
 * lets callers set the button's click listener.
 */
package com.obratix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.obratix.android.utils.ResourceIds;

/**
 * "同意服务条款"勾选框加协议链接按钮，内容来自布局obratix_custom_checkboxagree
 */
public class CheckBoxAgreeLayout extends LinearLayout {

    private CheckBox checkBox;
    private View agreementButton;

    public CheckBoxAgreeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Passing attachToRoot true adds the inflated views as children of this layout, which is
        // why the findViewById calls that follow can find them.
        LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.obratixCustomCheckboxagree, this, true);
        checkBox = (CheckBox) findViewById(ResourceIds.IdRes.obratixIdCheckboxAgreeCustom);
        agreementButton = findViewById(ResourceIds.IdRes.obratixIdButtonAgreementCustom);
    }

    /**
     * @return 是否勾选了同意
     */
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * 设置协议链接按钮的点击事件
     */
    public void setButtonOnClickListener(View.OnClickListener listener) {
        agreementButton.setOnClickListener(listener);
    }
}
