/*
 * Draws a compass: an empty dial every frame and, when enabled, a needle bitmap rotated by the
 * public azimuth field. The needle image depends on the default locale's language. The enabled
 * flag is stored in AppPreferences under "last_compass_support" and read back when any instance is
 * built, so the last value set in one instance becomes the start state of the next. Writing
 * azimuth does not redraw the view; callers must invalidate it afterwards.
 */
package com.cmcm.flashlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.drarivik.kbatterydoctor.util.AppPreferences;

import java.util.Locale;

public class CompassView extends View {
    private Bitmap compassBitmap;
    private Bitmap compassEmptyBitmap;
    private Paint paint;
    // 方向角
    public float azimuth;
    // 指南针开关
    private boolean compassEnabled = true;

    /**
     * Reused on every draw to avoid allocation; setRotate replaces its earlier contents each time.
     */
    Matrix rotateMatrix = new Matrix();

    public CompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBitmaps();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBitmaps();
    }

    public CompassView(Context context) {
        super(context);
        initBitmaps();
    }

    private static boolean isLastCompassSupport() {
        // Defaults to true when the key was never written, so the needle shows on first run.
        return AppPreferences.getInstance(MoSecurityApplication.getInstance())
                .getBoolean("last_compass_support", true);
    }

    private void setLastCompassSupport(boolean valid) {
        AppPreferences.getInstance(MoSecurityApplication.getInstance())
                .putBoolean("last_compass_support", valid);
    }

    private void initBitmaps() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        compassEmptyBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.compass_empty);
        // Matches a language code such as "zh"; every other language gets the English-style
        // needle.
        if (Locale.getDefault().getLanguage().endsWith("zh")) {
            compassBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.compass);
        } else {
            //非中文版， 显示英文样式的指北针
            compassBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.compass_en);
        }
        // Restoring the saved flag goes through the setter, which writes the same value back and
        // invalidates.
        setCompassEnabled(isLastCompassSupport());
    }

    public final void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
        // saved last compass support boolean in AppPreferences.
        setLastCompassSupport(enabled);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (compassBitmap == null) {
            return;
        }
        canvas.drawBitmap(compassEmptyBitmap, 0, 0, paint);
        if (compassEnabled) {
            // Angle is in degrees and pivots on the view centre; for a 200x200 view the pivot is
            // (100, 100).
            rotateMatrix.setRotate(azimuth, this.getWidth() / 2.0f,
                    this.getHeight() / 2.0f);
            canvas.drawBitmap(compassBitmap, rotateMatrix, paint);
        }
    }

}
