/*
 * Sets a bitmap on an image view only when both are non-null, so passing a null bitmap never
 * clears an image that is already shown.
 */
package com.obratix.android.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片工具
 */
public class ImageUtils {

    /**
     * 设置图片；控件或图片为空时保持原样
     */
    public static void setBitmap(ImageView imageView, Bitmap bitmap) {
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
