/*
 * Clips an image view's normal drawing to a circle or a rounded rectangle. onDraw draws the image
 * into an offscreen layer, then draws an opaque mask over it with DST_IN, which keeps image pixels
 * only where the mask is opaque, and merges the layer back. The mask bitmap is cached and rebuilt
 * whenever the view size changes.
 */
package com.obratix.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obratix.android.utils.ResourceIds;

/**
 * 圆形（或圆角）图片：先按ImageView正常绘制，再用DST_IN遮罩裁剪。
 * 属性obratix_roundImageView_type：0圆形（默认），1圆角；obratix_roundImageView_borderRadius：圆角半径
 */
public class RoundImageViewByXfermode extends ImageView {

    public static final int TYPE_CIRCLE = 0;
    public static final int TYPE_ROUND = 1;
    private static final float DEFAULT_RADIUS_DP = 10f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int type = TYPE_CIRCLE;
    private int borderRadius;
    private Bitmap mask;

    public RoundImageViewByXfermode(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A default radius of 10 dp, converted to pixels with rounding, is used when no radius
        // attribute is set.
        int defaultRadius = (int) (DEFAULT_RADIUS_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        // Each attribute is read from its own one-element array, so index 0 always refers to that
        // attribute.
        TypedArray typeArray = context.obtainStyledAttributes(attrs,
                new int[]{ResourceIds.AttrRes.obratixRoundImageViewType});
        type = typeArray.getInt(0, TYPE_CIRCLE);
        typeArray.recycle();
        TypedArray radiusArray = context.obtainStyledAttributes(attrs,
                new int[]{ResourceIds.AttrRes.obratixRoundImageViewBorderRadius});
        borderRadius = radiusArray.getDimensionPixelSize(0, defaultRadius);
        radiusArray.recycle();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // With no drawable or a zero size there is nothing to clip, so the view draws normally.
        if (getDrawable() == null || width == 0 || height == 0) {
            super.onDraw(canvas);
            return;
        }
        // The separate layer keeps DST_IN acting only on the image, not on whatever was drawn
        // beneath the view.
        int layer = canvas.saveLayer(0, 0, width, height, null);
        super.onDraw(canvas);
        canvas.drawBitmap(getMask(width, height), 0, 0, paint);
        canvas.restoreToCount(layer);
    }

    /**
     * 与控件同大小的遮罩，不透明部分为圆形或圆角矩形；尺寸变化时重建
     */
    private Bitmap getMask(int width, int height) {
        if (mask != null && mask.getWidth() == width && mask.getHeight() == height) {
            return mask;
        }
        mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);
        // A default paint is opaque black, and only its alpha matters for DST_IN.
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Any type other than TYPE_ROUND falls through to the circle.
        if (type == TYPE_ROUND) {
            maskCanvas.drawRoundRect(new RectF(0, 0, width, height), borderRadius, borderRadius, maskPaint);
        } else {
            // The circle is centred and uses the shorter side as its diameter: a 200 by 100 view
            // gives centre (100, 50) and radius 50, and the side strips are clipped away.
            maskCanvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, maskPaint);
        }
        return mask;
    }
}
