package com.cmcm.util;

import android.os.Message;

import java.util.TimerTask;

/**
 * Forwards each timer tick as message 1024, the what value the controller's handler checks.
 */
final class TickTask extends TimerTask {
    final FlashlightController controller;

    TickTask(FlashlightController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        Message message = new Message();
        message.what = 1024;
        controller.handler.dispatchMessage(message);
    }
}
