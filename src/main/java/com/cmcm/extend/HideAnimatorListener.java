package com.cmcm.extend;

import android.view.View;

/**
 * Teardown after the hide: hides the message, removes the overlay, drops pending start messages
 * and clears pulseView.
 */
final class HideAnimatorListener
    extends com.nineoldandroids.animation.AnimatorListenerAdapter {

    final FlashGuideView flashGuide;

    HideAnimatorListener(FlashGuideView paramFlashGuideView)
    {
        super();
        flashGuide = paramFlashGuideView;
    }

    @Override
    public final void onAnimationEnd(com.nineoldandroids.animation.Animator paramAnimator)
    {
        flashGuide.messageView.setVisibility(View.INVISIBLE);
        flashGuide.windowManager.removeView(flashGuide);
        flashGuide.handler.removeMessages(1);
        flashGuide.pulseView = null;
    }
}
