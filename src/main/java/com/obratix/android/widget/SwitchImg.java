/*
 * An image view that flips between a show and a hide state on each click, using two drawables read
 * from attributes. setStatus changes the state silently. performClick toggles the state, then
 * notifies the status listener, then runs the normal click handling.
 */
package com.obratix.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obratix.android.utils.ResourceIds;

/**
 * 展开/收起切换图标：点击在SHOW与HIDE之间切换并通知监听者，图片取自属性
 * obratix_switchImage_img_show / obratix_switchImage_img_hide
 */
public class SwitchImg extends ImageView {

    public static final int SHOW = 1;
    public static final int HIDE = 0;

    public interface OnStatusChangeListener {
        void OnStatusChange(View v, int status);
    }

    private Drawable showDrawable;
    private Drawable hideDrawable;
    private int status = HIDE;
    private OnStatusChangeListener listener;

    public SwitchImg(Context context, AttributeSet attrs) {
        super(context, attrs);
        showDrawable = readDrawable(context, attrs, ResourceIds.AttrRes.obratixSwitchImageImgShow);
        hideDrawable = readDrawable(context, attrs, ResourceIds.AttrRes.obratixSwitchImageImgHide);
        // Made clickable so that taps reach performClick even when no click listener is set.
        setClickable(true);
        // Starts in HIDE and shows the hide image, if one was given.
        setStatus(HIDE);
    }

    private static Drawable readDrawable(Context context, AttributeSet attrs, int attrId) {
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{attrId});
        Drawable drawable = array.getDrawable(0);
        array.recycle();
        return drawable;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 设置状态并更换图片，不通知监听者
     */
    public void setStatus(int status) {
        this.status = status;
        Drawable drawable = status == SHOW ? showDrawable : hideDrawable;
        // A missing drawable leaves the current image unchanged, while the status still changes.
        if (drawable != null) {
            setImageDrawable(drawable);
        }
    }

    @Override
    public boolean performClick() {
        // Any status other than SHOW, including a value set through setStatus, toggles to SHOW.
        setStatus(status == SHOW ? HIDE : SHOW);
        if (listener != null) {
            listener.OnStatusChange(this, status);
        }
        // super.performClick runs any OnClickListener after the status listener, so that listener
        // already sees the new status.
        return super.performClick();
    }
}
