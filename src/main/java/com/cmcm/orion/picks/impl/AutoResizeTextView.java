/*
 * Shrinks the paint's text size one dp at a time while the text is wider than the offered width
 * and the size is still above 16 dp, then measures normally.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cmcm.orion.utils.ScreenUtils;

/**
 * 自适应字体大小的TextView
 */
public class AutoResizeTextView extends TextView {


    private float maxScale = 16f; //字体缩放的最大倍数

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String text = getText().toString();
        float textSize = getTextSize();
        final float density = ScreenUtils.getDensity(getContext());
        float maxTextSize = density * maxScale;
        // With density 3 the floor is 48 px: a 60 px size on text that is too wide steps to 57, 54
        // and 51, then stops at 48 even if the text still does not fit. Sizes at or under the
        // floor are never changed, and only the paint's size changes, not the view's setTextSize.
        while (textSize > maxTextSize) {
            TextPaint textPaint = getPaint();
            float textViewWidth = textPaint.measureText(text, 0, text.length());
            //字体大小直到小于TextView的宽度时才停止
            if (textViewWidth > MeasureSpec.getSize(widthMeasureSpec)) {
                textSize -= density;
                textPaint.setTextSize(textSize);
            } else {
                break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
