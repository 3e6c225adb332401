/*
 * Shows a gift-box ad image inside a RelativeLayout and, while its window is visible, shakes a
 * static image and may pop a text tip below it. build or changeView puts a GifImageView filling
 * the layout in place. onWindowVisibilityChanged then reports one impression, starts a looping
 * rotation shake for Bitmap sources, and posts a once-per-second tick on the main-thread handler
 * that shows a TipsPopup on the third tick and hides it later. Clicks on the box or the tip reach
 * onClick, which stops the ticks, hides the tip and tells the listener which one was pressed. The
 * tip settings are read when the tip is built on that third tick.
 */
package com.cmcm.orion.picks.api;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.R;
import com.cmcm.orion.picks.core.data.PrefStore;
import com.cmcm.orion.picks.impl.GifImageView;
import com.cmcm.orion.picks.impl.TipsPopup;
import com.cmcm.orion.utils.DimenUtils;

import java.io.InputStream;

public class OrionBoxView extends RelativeLayout implements
        View.OnClickListener {

    Context mContext;

    /**
     * Bound to the main looper, so every tip tick and popup change runs on the UI thread.
     */
    Handler mHandler;
    /**
     * Set by any click; once true, later visible-window events start neither the shake nor the
     * tips.
     */
    private boolean tipsClicked;
    /**
     * Guards onAdImpression so it fires at most once for this view's life.
     */
    private boolean impressionReported;

    OrionBoxAd.GiftBoxAdListener listener;

    /**
     * True for an InputStream (animated) source, false for a Bitmap; only static images get the
     * shake.
     */
    private boolean gifAd;

    private boolean showTips;

    // tips
    private Runnable showTimeTask;
    /**
     * Seconds counted by showTimeTask; it is only ever incremented, so it keeps its value across
     * hide and show cycles of the window.
     */
    int tipsTickCount;
    /**
     * Ticks the tip stays up after it appears; with the default 10 it shows at tick 3 and is
     * hidden at tick 13.
     */
    int tipsShowingTime = 10;// s
    /**
     * Hours that must pass before the same tip text may show again; 0 lets it show each time.
     */
    private int tipsIntervalTime;
    TextView tipsView;
    String tipsContent;
    TipsPopup tipsPopup;
    int tipsTextSize;
    int tipsBackground;
    int tipsTextColor;
    /**
     * Both widths are in dp and are converted with DimenUtils when the tip is built;
     * setTipsMaxWidth keeps the max at or above the min.
     */
    int tipsMaxWidth = 200;// dp
    int tipsMinWidth = 50;// dp
    int tipsOffsetX;
    int tipsOffsetY;
    /**
     * Holds the last shown tip text and time, read by canShowTips and written when a tip appears.
     */
    PrefStore prefStore;

    /**
     * The current image view; the tip popup is anchored to it.
     */
    View adView;
    ValueAnimator shakeAnimator;

    /*
     * is window visible
     */
    private boolean windowVisible;

    /**
     * Taps anywhere on the box reach onClick, where the id set below tells them apart from taps on
     * the tip.
     */
    public OrionBoxView(Context context, OrionBoxAd.GiftBoxAdListener listener) {
        super(context);
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        // id of the gift box itself; the tips view uses 32764
        setId(32765);
        setOnClickListener(this);

        prefStore = new PrefStore(PrefStore.PREF_FILE_NAME);
    }

    private void addAdView(View view) {
        adView = view;
        addView(view, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * True only if tips are enabled, text is set, and either the text differs from the last shown
     * text or tipsIntervalTime hours have passed since it showed; e.g. an interval of 24 needs
     * 86,400,000 ms. It is checked both when the ticks are scheduled and again at tick 3.
     */
    final boolean canShowTips() {
        return showTips && !TextUtils.isEmpty(tipsContent)
                && (!prefStore.getString("key_gift_box_tips_last_show_content", "")
                .equals(tipsContent) || System.currentTimeMillis()
                - prefStore.getLong("key_gift_box_tips_last_show_time", 0) >= (tipsIntervalTime * 3600000L));
    }

    /**
     * Always returns true once the image view is added.
     */
    public boolean build(Object image) {
        addAdView(createAdView(image));
        return true;
    }

    /**
     * A Bitmap marks the ad static and an InputStream marks it animated with clear-on-touch; any
     * other type leaves gifAd as it was.
     */
    private View createAdView(Object image) {
        GifImageView img = new GifImageView(mContext);
        img.setSource(image);
        if (image instanceof Bitmap) {
            gifAd = false;
        } else if (image instanceof InputStream) {
            gifAd = true;
            img.enableClearOnTouch();
        }
        return img;
    }

    /**
     * The new view is built before the old one is removed; shake and tip state are left alone, so
     * a gifAd change only matters at the next visible-window event.
     */
    public void changeView(Object image) {
        // Bitmap or InputStream
        View view = createAdView(image);
        removeAllViews();
        addAdView(view);
    }

    /**
     * @description 设置显示的时间
     */
    public void setTipsShowingTime(int second) {
        tipsShowingTime = second;
    }

    /**
     * @description 设置与上次显示tips间隔的时间
     */
    public void setTipsShowIntervalTime(int intervaltime) {
        this.tipsIntervalTime = intervaltime;
    }

    /**
     * @description 取消显示tips
     */
    public void cancleShowTimeTask() {
        // Cancels only pending ticks; a tip already on screen stays until hideTips.
        if (mHandler == null) {
            return;
        }
        if (showTimeTask != null) {
            mHandler.removeCallbacks(showTimeTask);
        }
    }

    /**
     * @description 初始化tips内容
     */
    public void setmTipsContent(String mTipsContent) {
        this.tipsContent = mTipsContent;
    }

    public void setShowTips(boolean showTips) {
        this.showTips = showTips;
    }

    /**
     * Both the box and the tip view route here; cancelling the ticks first means a tip not yet
     * shown never appears, and tipsClicked blocks shake and tips on later visible events.
     */
    @Override
    public void onClick(View view) {
        cancleShowTimeTask();
        hideTips();
        int id = view.getId();
        if (listener != null) {
            if (32765 == id) {
                listener.onClick();
            } else if (32764 == id) {
                listener.onTipsClick();
            }
        }
        tipsClicked = true;
    }

    public void setTipsBackground(int resID) {
        this.tipsBackground = resID;
    }

    public void setTipsTextSize(int size) {
        this.tipsTextSize = size;
    }

    public void setTipsTextColor(int color) {
        this.tipsTextColor = color;
    }

    public void setTipsOffset(int x, int y) {
        tipsOffsetX = x;
        tipsOffsetY = y;
    }

    public void hideTipsNow() {
        hideTips();
    }

    public void setTipsMaxWidth(int maxWidth) {
        // E.g. setTipsMaxWidth(30) stores 50, the min width.
        this.tipsMaxWidth = Math.max(maxWidth, tipsMinWidth);
    }

    /**
     * Does nothing when no tip was built or it is already hidden.
     */
    final void hideTips() {
        if (tipsPopup != null && tipsPopup.isShowing()) {
            tipsPopup.hide();
        }
    }

    private void cancelShakeAnimation() {
        // ValueAnimator needs API 11, matching the guard where the animator is created.
        if (Build.VERSION.SDK_INT >= 11 && shakeAnimator != null) {
            // Without its listener, ending the round starts no next one.
            shakeAnimator.removeAllListeners();
            shakeAnimator.end();
            shakeAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // True when the window visibility equals this view's own visibility, e.g. both VISIBLE;
        // any mismatch counts as hidden and stops shake, ticks and tip.
        windowVisible = getVisibility() == visibility;
        if (!windowVisible) {
            cancelShakeAnimation();
            cancleShowTimeTask();
            hideTips();
        } else {
            if (listener != null && !impressionReported) {
                impressionReported = true;
                listener.onAdImpression();
            }

            if (!tipsClicked) {
                if (!gifAd && Build.VERSION.SDK_INT >= 11) {
                    // Rotates through 0, -4, 0, 4, 0 degrees over 85 ms, played 7 times (one run
                    // plus 6 repeats) per round.
                    shakeAnimator = ValueAnimator
                            .ofInt(0, -4, 0, 4, 0);
                    shakeAnimator.setDuration(85);
                    shakeAnimator.setRepeatMode(ValueAnimator.RESTART);
                    shakeAnimator.setRepeatCount(6);

                    shakeAnimator
                            .setInterpolator(new DecelerateInterpolator());
                    shakeAnimator
                            .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                @Override
                                public void onAnimationUpdate(
                                        ValueAnimator animation) {
                                    int value = (Integer) animation
                                            .getAnimatedValue();
                                    setRotation(value);
                                    invalidate();
                                }
                            });

                    shakeAnimator.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Restarting on end makes the shake loop for as long as this listener
                            // stays attached; cancelShakeAnimation removes it to stop the loop.
                            shakeAnimator.start();
                            shakeAnimator.setStartDelay(2000);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }
                    });

                    shakeAnimator.start();
                }

                if (canShowTips()) {
                    // The runnable is built once and reused, so its counter carries over when the
                    // window becomes visible again.
                    if (showTimeTask == null) {
                        showTimeTask = new Runnable() {
                            public void run() {
                                tipsTickCount++;
                                // tips appear on the third tick and are hidden after tipsShowingTime more ticks
                                if (tipsTickCount == 3 && canShowTips()) {
                                    // Without an image view no tip is drawn, but the show time,
                                    // text and tip impression below are still recorded.
                                    if (adView != null) {
                                        tipsView = new TextView(mContext);
                                        LayoutParams param = new LayoutParams(
                                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                        tipsView.setLayoutParams(param);
                                        tipsView.setId(32764);
                                        tipsView.setText(tipsContent);
                                        // 0 means unset and falls back to white.
                                        if (tipsTextColor != 0) {
                                            tipsView.setTextColor(tipsTextColor);
                                        } else {
                                            tipsView.setTextColor(Color.WHITE);
                                        }
                                        // Non-positive sizes fall back to the DimenUtils value for
                                        // 5 dp.
                                        if (tipsTextSize > 0) {
                                            tipsView.setTextSize(tipsTextSize);
                                        } else {
                                            tipsView.setTextSize(DimenUtils.dpToPx(5, mContext));
                                        }
                                        tipsView.setGravity(Gravity.CENTER);
                                        tipsView.setOnClickListener(OrionBoxView.this);
                                        if (tipsBackground > 0) {
                                            tipsView.setBackgroundResource(tipsBackground);
                                        } else {
                                            tipsView.setBackgroundResource(R.drawable.gift_box_tips_bg);
                                        }
                                        tipsView.setMaxWidth(DimenUtils.dpToPx(tipsMaxWidth,
                                                mContext));
                                        tipsView.setMinWidth(DimenUtils.dpToPx(tipsMinWidth,
                                                mContext));
                                        tipsView.setSingleLine();
                                        // The popup is shifted left by 85% of the text width,
                                        // capped at the max width in px; e.g. 200 px of text gives
                                        // an x offset of -170 plus tipsOffsetX.
                                        float x = tipsView.getPaint().measureText(tipsContent) * 0.85f;
                                        tipsPopup = new TipsPopup(tipsView);
                                        tipsPopup.setOutsideTouchable(true);
                                        tipsPopup.setFocusable(false);
                                        tipsPopup.showAsDropDown(
                                                adView,
                                                -(int) Math.min(
                                                        x,
                                                        DimenUtils.dpToPx(tipsMaxWidth,
                                                                mContext)) + tipsOffsetX,
                                                tipsOffsetY + 0);
                                    }

                                    // Stored so canShowTips can hold back the same text until the
                                    // interval passes.
                                    prefStore.putLong("key_gift_box_tips_last_show_time", System.currentTimeMillis());
                                    prefStore.putString("key_gift_box_tips_last_show_content", tipsContent);
                                    if (listener != null) {
                                        listener.onTipsImpression();
                                    }
                                }

                                // With tipsShowingTime 10 the loop stops at tick 13; a later
                                // visible event then runs one tick past that, hides and stops at
                                // once.
                                if (tipsTickCount >= tipsShowingTime + 3) {
                                    hideTips();
                                } else {
                                    mHandler.postDelayed(this, 1000);
                                }
                            }
                        };
                    }

                    if (mHandler != null) {
                        mHandler.postDelayed(showTimeTask, 1000);
                    }
                }
            }
        }
    }

    /**
     * Removes the image view, then stops the shake loop, pending ticks and popup.
     */
    public void destroy() {
        removeAllViews();
        cancelShakeAnimation();
        cancleShowTimeTask();
        hideTips();
    }
}
