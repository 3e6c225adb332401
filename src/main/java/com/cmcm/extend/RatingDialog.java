/*
 * Shows a translucent, dimmed dialog asking the user to rate the app. showRating shows it, binds
 * its views, wires three click listeners and sets the is_guide_shown preference. While it is
 * showing, a Timer task posts messageWhat every 700 ms to a main-looper handler, which alternates
 * the stars image and shifts the hand image back and forth. Every way out goes through dismiss(),
 * which stops the timer and posts a StatsReporter carrying the current choice (1 store, 2
 * declined) to a background thread. A dismissal that sets no choice reports 0, the field's
 * default.
 */
package com.cmcm.extend;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cmcm.flashlight.MoSecurityApplication;
import com.cmcm.flashlight.R;
import com.cmcm.util.BackgroundThread;
import com.drarivik.kbatterydoctor.util.AppPreferences;

import java.util.Timer;

public final class RatingDialog extends AlertDialog {

    /**
     * Selects the frame drawn next; it is flipped on each successful tick.
     */
    private boolean starsEmpty = true;
    private final int frameInterval = 700;
    /**
     * Message code shared by FrameTimerTask, which posts it, and the handler, which matches it.
     */
    final int messageWhat = 100;
    private Timer timer;
    Handler handler;
    RatingListener listener;
    int choice;
    private ImageView starsImage;
    private ImageView handImage;
    Context context;

    private RatingDialog(Context context) {
        super(context, android.R.style.Theme_Translucent);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // With FLAG_DIM_BEHIND, a dim amount of 0.5 darkens whatever lies behind the dialog to
        // half brightness.
        lp.dimAmount = 0.5F;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(lp);
        this.context = context;
        this.listener = null;
        // The timer runs on its own thread, so view changes are handed to this handler on the main
        // looper.
        this.handler = new Handler(this.context.getMainLooper()) {
            @Override
            public final void handleMessage(Message message) {
                if(message.what == messageWhat)
                {
                    try {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)handImage.getLayoutParams();
                        if(starsEmpty)
                            starsImage.setImageResource(R.drawable.feedback_gp_stars_empty);
                        else
                            starsImage.setImageResource(R.drawable.feedback_gp_stars);
                        // The empty frame moves the hand right by its own height and the filled
                        // frame moves it back; with height 40 and margin 10, the margin goes 10 →
                        // 50 → 10.
                        int offset = starsEmpty ? handImage.getHeight() : -handImage.getHeight();
                        params.setMargins(params.leftMargin + offset, params.topMargin, params.rightMargin, params.bottomMargin);
                        handImage.setPadding(handImage.getPaddingLeft(), 
                                handImage.getPaddingTop(), 
                                handImage.getPaddingRight(), 
                                handImage.getPaddingBottom());
                        // The margin is changed on the live layout params, so a new layout pass is
                        // needed for it to take effect.
                        starsImage.requestLayout();
                        starsEmpty = !starsEmpty;
                        return;
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public static boolean showRating(Context context) {
        final RatingDialog dialog = new RatingDialog(context);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The content view is set after show(), so the timer is already running before the views
        // are bound here.
        dialog.setContentView(R.layout.rating_dialog_layout);
        dialog.starsImage = (ImageView) dialog.findViewById(R.id.imageview_start);
        dialog.handImage = (ImageView) dialog.findViewById(R.id.image_view_hand);
        dialog.findViewById(R.id.left_button).setOnClickListener(new LeftButtonListener(dialog));
        dialog.findViewById(R.id.right_button).setOnClickListener(new RightButtonListener(dialog));
        dialog.findViewById(R.id.ratingLayout).setOnClickListener(new RatingLayoutListener(dialog));
        // set is_guide_shown preferences
        AppPreferences.getInstance(MoSecurityApplication.getInstance()).putBoolean("is_guide_shown", true);
        return true;
    }

    @Override
    public final void show() {
        try {
            super.show();
            // Cancels any earlier timer, so a repeated show() leaves only one timer posting
            // frames.
            cancelTimer();
            FrameTimerTask frameTimer = new FrameTimerTask(this);
            timer = new Timer();
            // The first frame fires at once and the rest follow every 700 ms.
            timer.schedule(frameTimer, 0L, frameInterval);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public final void dismiss() {
        // The timer stops first, so no frames are posted after the dialog is gone.
        cancelTimer();
        // choice is copied into the reporter at this moment, so later changes don't alter the
        // report.
        BackgroundThread.post(new StatsReporter(this, choice));
        super.dismiss();
    }

    @Override
    public final void onBackPressed() {
        // The back key counts as declining.
        choice = 2;
        dismiss();
    }

    private void cancelTimer() {
        if (this.timer != null) {
            this.timer.purge();
            this.timer.cancel();
            // Cleared so later calls to cancelTimer do nothing.
            this.timer = null;
        }
    }

    public static interface RatingListener {}
}
