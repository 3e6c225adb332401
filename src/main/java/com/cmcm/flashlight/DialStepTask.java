/*
 * Periodic task that MainActivity.moveDial schedules on the dial's Timer every DIAL_STEP_MS. Each
 * tick posts to the UI thread and compares the static SosLightView.litCount with target. It then
 * either cancels and nulls the timer, or copies progress into litCount, steps progress by one and
 * redraws the dial and arrow. The timer, progress and litCount are shared with MainActivity, whose
 * applyStrobe treats a null timer as the move having finished.
 */
package com.cmcm.flashlight;

import android.app.Activity;

import java.util.TimerTask;

/**
 * Timer tick that steps litCount one light at a time toward target and moves the arrow along.
 */
final class DialStepTask extends TimerTask {
    final SosLightView view;
    final Activity activity;
    final boolean decreasing;
    final int target;
    final SosLightArrowView arrow;

    @Override
    public void run() {
        // Work is posted to the UI thread, so litCount, progress and the views are only touched
        // there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
            	// Once target is reached in the given direction, the timer is cancelled and
            	// progress is reset.
            	if((decreasing && target >= SosLightView.litCount) || (!decreasing && target <= SosLightView.litCount)){
            		if(view.timer!=null){
            			view.timer.cancel();
            		}
            		view.timer = null;
            		view.progress = 0;
            		return;
            	}
            	
                // litCount takes progress before it steps, so it trails progress by one.
                SosLightView.litCount = view.progress;
                view.progress = decreasing ? view.progress - 1 : view.progress + 1;
                view.invalidate();
                // Uses the same 2 to 28 step range and 6-degree step as
                // SosLightView.angleForState.
                arrow.angle = Math.min(Math.max(SosLightView.litCount, 2), 28) * 0.10471976F;
                arrow.invalidate();
            }
        });
    }

    DialStepTask(SosLightView view, Activity activity, boolean decreasing, int target,
            SosLightArrowView arrow) {
        this.view = view;
        this.activity = activity;
        this.decreasing = decreasing;
        this.target = target;
        this.arrow = arrow;
    }

}
