/*
 * Draws an arc of 25 lamp bitmaps, each placed by DeviceUtil.rotatePoint. A lamp is coloured when
 * its index is at most litCount and gray otherwise, and every fifth lamp uses the big bitmap.
 * litCount, counter and radius are static, so all instances share them, and each constructor
 * resets them. getSosTimeRateMillseSecond turns litCount into a blink period. angleForState
 * supplies the arrow angle that SosLightArrowView draws.
 */
package com.cmcm.flashlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.util.DeviceUtil;

import java.util.Timer;

public class SosLightView extends View {
    private Bitmap colorBigBitmap;
    private Bitmap colorSmallBitmap;
    Bitmap grayBigBitmap;
    private Bitmap graySmallBitmap;
    private Paint paint;
    private final int maxLights = 15;

    boolean enabled = true;

    public static float angleForState(Boolean enabled) {
        // Returns about 0.2094 for true and about 2.932 for false; a null Boolean throws
        // NullPointerException when unboxed.
        return (enabled ? 2 : 28) * 0.10471976F;
    }

    public SosLightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadBitmaps();
    }

    public SosLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBitmaps();
    }

    public SosLightView(Context context) {
        super(context);
        loadBitmaps();
    }

    /**
     * Indexed by getSosTimeRateMillseSecond, so more lit lamps give a shorter period.
     */
    private static int[] sosRates = { 500, 400, 300, 200, 100 };

    // 效果图显示点亮了一个灯
    static int litCount = 1;
    static int counter = 0;
    static int radius = 0;

    public static int getSosTimeRateMillseSecond() {
        // For example: litCount 1 gives max(0, 0-1) = 0, or 500 ms; 17 gives 3-1 = 2, or 300 ms;
        // 27 gives 4, or 100 ms; 30 gives 5, which is clamped to 4.
        int rate = Math.max(0, (litCount / 5) - 1);
        rate = Math.min(sosRates.length - 1, rate);
        return sosRates[rate];
    }

    Timer timer = null;
    int progress = 0;

    private void loadBitmaps() {
        // Resetting the shared static state here means that building any instance restarts every
        // instance at one lit lamp.
        litCount = 1;
        counter = 0;
        radius = 0;
        colorBigBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.light_color_big);
        colorSmallBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.light_color_small);
        grayBigBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.light_gray_big);
        graySmallBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.light_gray_small);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Computed once, when it is still 0; because the field is static, every instance uses the
        // cached value afterwards.
        if (radius == 0) {
            radius = this.getWidth() / 2 - grayBigBitmap.getWidth() / 2;
        }

        // r runs from 3 to 27 with angles πr/30, from π/10 to 9π/10, so the first and last few
        // positions of the half circle stay empty.
        for (int r = 3; r < maxLights * 2 - 2; r++) {
            Point p = DeviceUtil.rotatePoint(Math.PI * r / (maxLights * 2),
                    radius);
            Bitmap bitmapToShow;
            if (r <= litCount) {
                // Indices 5, 10, 15, 20 and 25 use the big bitmaps.
                bitmapToShow = r % 5 == 0 ? colorBigBitmap : colorSmallBitmap;
            } else {
                bitmapToShow = r % 5 == 0 ? grayBigBitmap : graySmallBitmap;
            }
            canvas.drawBitmap(bitmapToShow, p.x, p.y + radius, paint);
        }

    }

    /**
     * Uses the same lazy rule as onDraw, so it returns the radius shared by all instances.
     */
    public int getRadius() {
        if (radius == 0) {
            radius = this.getWidth() / 2 - grayBigBitmap.getWidth() / 2;
        }
        return radius;
    }

    /**
     * 获取半径偏移量
     */
    public int getRadiusOffset() {
        // Half the width of the big gray bitmap, or 0 if that bitmap failed to load.
        if (grayBigBitmap != null) {
            return grayBigBitmap.getWidth() / 2;
        }
        return 0;
    }

}
