/*
 * When the guide's fade-out animation ends, this hides the message, removes the guide view from
 * its window, drops any pending show message and clears the guide's pulse view.
 */
package com.cmcm.extend;

import android.view.View;

final class HideAnimatorListener
    extends com.nineoldandroids.animation.AnimatorListenerAdapter {

    final FlashGuideView flashGuide;

    HideAnimatorListener(FlashGuideView flashGuide)
    {
        super();
        this.flashGuide = flashGuide;
    }

    @Override
    public final void onAnimationEnd(com.nineoldandroids.animation.Animator animator)
    {
        flashGuide.messageView.setVisibility(View.INVISIBLE);
        flashGuide.windowManager.removeView(flashGuide);
        flashGuide.handler.removeMessages(1);
        flashGuide.pulseView = null;
    }
}
