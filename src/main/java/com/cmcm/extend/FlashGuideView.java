/*
 * Shows a full-screen guide overlay: a white circle that rises through a pulse view while fading
 * in and out, plus a message that fades in and later out. Message 1 on handler builds the circle
 * animator once, starts it, shows the message and schedules message 2 for 4000 ms later. Any other
 * message fades the message out, and when that fade ends HideAnimatorListener removes this view
 * through windowManager. windowManager and layoutParams are public so that the view can be placed
 * in a window with them.
 */
package com.cmcm.extend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.Keyframe;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.ValueAnimator;
import com.cmcm.flashlight.R;

public final class FlashGuideView extends FrameLayout {

    /**
     * Built with the no-argument Handler, so messages run on the looper of the thread that built
     * this view; what 1 starts the show sequence and every other what starts the hide.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    PulseView view = pulseView;
                    // The animator is built on the first message 1 rather than in the constructor,
                    // because view.getHeight() is only known after layout; with height 600 and
                    // size 144, y runs from 456 to 0, so the circle starts touching the bottom and
                    // ends at the top.
                    if (view.animator == null) {
                        PropertyValuesHolder yAnimation = PropertyValuesHolder.ofFloat("y", view.getHeight() - view.size, 0.0f);
                        // Alpha stays 0 for the first 10%, rises to 1 by 30%, holds until 70%,
                        // falls to 0 by 90% and stays hidden to the end.
                        PropertyValuesHolder alphaAnimation = PropertyValuesHolder.ofKeyframe("alpha",
                                Keyframe.ofFloat(.0f, .0f), Keyframe.ofFloat(.1f, .0f), Keyframe.ofFloat(.3f, 1.0f), Keyframe.ofFloat(.7f, 1.0f),
                                Keyframe.ofFloat(.9f, .0f), Keyframe.ofFloat(1.f, .0f));
                        // The target is the CircleHolder, whose setY and setAlpha methods are the
                        // setters matched to the "y" and "alpha" property names.
                        view.animator = ObjectAnimator.ofPropertyValuesHolder(view.circle, yAnimation, alphaAnimation);
                        // A repeat count of 1 plays the rise twice in all, each time restarting
                        // from the bottom.
                        view.animator.setRepeatCount(1);
                        view.animator.setRepeatMode(ValueAnimator.RESTART);
                        // CircleHolder is not a view, so changing it causes no redraw; the pulse
                        // view invalidates itself on every frame.
                        view.animator.addUpdateListener(view);
                    }
                    view.animator.start();
                    messageView.setVisibility(View.VISIBLE);
                    showAnimator.start();
                    sendEmptyMessageDelayed(2, 4000L);
                    break;
                default:
                    hideAnimator.start();
                    // When the fade-out ends, the listener hides the message and takes this view
                    // out of the window.
                    hideAnimator.addListener(new HideAnimatorListener(FlashGuideView.this));
            }
        }
    };
    private View rootView;
    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;
    PulseView pulseView;
    TextView messageView;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;

    public FlashGuideView(Context context) {
        super(context, null, 0);
        // Inflating with this as root attaches the layout to this FrameLayout, so rootView is this
        // view.
        rootView = LayoutInflater.from(context).inflate(R.layout.full_screen_guide, this);
        FrameLayout flipContainer = (FrameLayout) rootView.findViewById(R.id.filp_container);
        pulseView = new PulseView(context);
        flipContainer.addView(pulseView);
        this.messageView = (TextView) rootView.findViewById(R.id.mbMessage);
        // INVISIBLE keeps the message's layout space until message 1 shows it.
        messageView.setVisibility(View.INVISIBLE);
        
        showAnimator = new AnimatorSet();
        showAnimator.playTogether(ObjectAnimator.ofFloat(messageView, "alpha", 0f, 1f));
        showAnimator.setDuration(200L);
        hideAnimator = new AnimatorSet();
        hideAnimator.playTogether(ObjectAnimator.ofFloat(messageView, "alpha", 1f, 0f));
        hideAnimator.setDuration(200L);
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // A toast-type window that can take neither focus nor touches, so input passes to whatever
        // lies beneath the overlay.
        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    public final class CircleHolder {

        float offset = 0f;
        private float alpha = 1f;
        ShapeDrawable drawable;

        public CircleHolder(ShapeDrawable drawable) {
            this.drawable = drawable;
            this.drawable.getPaint().setColor(Color.rgb(255, 255, 255));
            // Starts fully transparent, so nothing shows before the animator's first frame.
            alpha = 0.0f;
            this.drawable.setAlpha(0);
        }

        /** Animated as "y": the circle's vertical offset. */
        public void setY(float y) {
            offset = y;
        }

        /** Animated as "alpha", from 0 to 1. */
        public void setAlpha(float alpha) {
            this.alpha = alpha;
            // Maps the 0..1 alpha to the drawable's 0..255 range; for example, 0.5 becomes 127.
            drawable.setAlpha((int) (alpha * 255));
        }
    }

    public final class PulseView extends View implements ValueAnimator.AnimatorUpdateListener {

        int size = 0;
        public CircleHolder circle = null;
        ObjectAnimator animator = null;

        public PulseView(Context context) {
            super(context);
            // The circle is one fifth of the screen width: a 1080 px wide screen gives a 216 px
            // circle.
            size = getContext().getResources().getDisplayMetrics().widthPixels / 5;
            OvalShape circleShape = new OvalShape();
            circleShape.resize(size, size);
            ShapeDrawable circleDrawable = new ShapeDrawable(circleShape);
            circle = new CircleHolder(circleDrawable);
        }
        
        @Override
        protected final void onDraw(Canvas canvas) {
            // drawCircle
            canvas.translate(getWidth() / 2 - this.size / 2, circle.offset);
            // The circle is drawn horizontally centred, at x = width/2 - size/2 (for example 540 -
            // 108 = 432), and offset pixels down.
            circle.drawable.draw(canvas);
            // Undoes the translation so the canvas matrix returns to where it was.
            canvas.translate(-(getWidth() / 2 - this.size / 2), -circle.offset);
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator animation) {
            invalidate();
        }
    }
}
