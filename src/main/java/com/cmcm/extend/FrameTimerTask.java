package com.cmcm.extend;

import android.os.Message;

import java.util.TimerTask;

/**
 * Runs on the Timer thread and only posts messageWhat to the dialog's main-thread handler, which does
 * the view work.
 */
final class FrameTimerTask
    extends TimerTask {

    final RatingDialog dialog;

    FrameTimerTask(RatingDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void run()
    {
        Message msg = new Message();
        msg.what = dialog.messageWhat;
        dialog.handler.sendMessage(msg);
    }
}
