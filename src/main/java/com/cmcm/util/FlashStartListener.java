/*
 * Sets the controller's flashStarted flag to true when the driver reports an error.
 */
package com.cmcm.util;

public final class FlashStartListener implements com.cmcm.led.FlashlightController.ErrorListener 
{
    final FlashlightController controller;

    public FlashStartListener(FlashlightController controller) {
        this.controller = controller;
    }
            
    @Override
    public final void onError() {
        controller.flashStarted = true;
    }
}
