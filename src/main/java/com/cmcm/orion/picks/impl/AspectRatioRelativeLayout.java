/*
 * Measures a RelativeLayout to a fixed width-to-height ratio, 16:9 unless changed. onMeasure first
 * measures normally. If the result is off by more than 1%, it picks the side to adjust from the
 * two measure modes and measures again with both sides exact.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AspectRatioRelativeLayout extends RelativeLayout {
    private float aspectRatio = 16.0f / 9.0f;

    public AspectRatioRelativeLayout(Context context) {
        super(context);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Width over height; 0 turns the correction off. */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.aspectRatio != 0.0f) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            float viewAspectRatio = ((float) width) / ((float) height);
            float aspectDeformation = (this.aspectRatio / viewAspectRatio) - 1.0f;
            // A result within 1% of the target is kept as it is, skipping the second measure pass.
            if (Math.abs(aspectDeformation) <= 0.01f) {
                return;
            }
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // When both modes match, the side that is too long shrinks: 1600x1000 gives a
            // deformation of about 0.11, so the height becomes 900.
            if ((widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST)
                    || (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY)) {
                if (aspectDeformation > 0.0f) {
                    height = (int) (((float) width) / this.aspectRatio);
                } else {
                    width = (int) (((float) height) * this.aspectRatio);
                }
            } else if (widthMode == MeasureSpec.EXACTLY || (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.UNSPECIFIED)) {
                height = (int) (((float) width) / this.aspectRatio);
            } else if (heightMode == MeasureSpec.EXACTLY || (heightMode == MeasureSpec.AT_MOST && widthMode == MeasureSpec.UNSPECIFIED)) {
                width = (int) (((float) height) * this.aspectRatio);
            } else {
                // Only both sides unspecified reach here; with nothing to anchor the ratio, the
                // first measurement stands.
                return;
            }
            // The adjusted sizes go back as EXACTLY. In the width-led and height-led branches, the
            // computed side is not clamped to an AT_MOST bound.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
