package com.cmcm.extend;

import android.os.Message;

import java.util.TimerTask;

/**
 * Runs on the Timer thread and only posts what 100 to the dialog's main-thread handler, which does
 * the view work.
 */
final class FrameTimerTask
    extends TimerTask {

    final RatingDialog dialog;

    FrameTimerTask(RatingDialog paramRatingDialog)
    {
        dialog = paramRatingDialog;
    }

    @Override
    public final void run()
    {
        Message msg = new Message();
        msg.what = 100;
        dialog.handler.sendMessage(msg);
    }
}
