/*
 * Draws an arrow bitmap rotated about the view centre by angle, which is held in radians.
 * updateAngle takes its angle from SosLightView.angleForState and invalidates the view. The first
 * onDraw draws nothing; it calls updateAngle(true) so that the next pass draws the arrow in the
 * enabled position. lastAngle keeps the angle of the last frame drawn.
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

public class SosLightArrowView extends View {

    float angle;
    private float lastAngle;
    private Bitmap arrowBitmap;
    private Paint paint;
    private boolean firstDraw = true;
    boolean animating = false;

    Matrix rotateMatrix = new Matrix();

    public SosLightArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public SosLightArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SosLightArrowView(Context context) {
        super(context);
        initView();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // First pass: sets the angle and requests a redraw instead of drawing.
        if (firstDraw) {
            firstDraw = false;
            updateAngle(true);
            return;
        }

        if (arrowBitmap == null) {
            return;
        }

        // Converts radians to degrees and negates them: enabled gives 2 * 0.10471976 ≈ 0.2094 rad,
        // drawn at about -12°; disabled gives about 2.932 rad, drawn at about -168°.
        float rotate = (float) -Math.toDegrees(angle);
        rotateMatrix.setRotate(rotate, this.getWidth() / 2.0f,
                this.getHeight() / 2.0f);

        canvas.drawBitmap(arrowBitmap, rotateMatrix, paint);
        lastAngle = angle;

    }

    private void initView() {
        arrowBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.compass_circle_arrow);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * The flag is passed straight to angleForState; invalidate schedules the redraw at the new
     * angle.
     */
    public final void updateAngle(boolean enabled) {
        angle = SosLightView.angleForState(enabled);
        invalidate();
    }

}
