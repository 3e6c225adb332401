package com.cmcm.util;

import android.os.Message;

import java.util.TimerTask;

/**
 * Forwards each timer tick to the controller's handler as a MESSAGE_TICK message.
 */
final class TickTask extends TimerTask {
    final FlashlightController controller;

    TickTask(FlashlightController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        Message message = new Message();
        message.what = FlashlightController.MESSAGE_TICK;
        controller.handler.dispatchMessage(message);
    }
}
