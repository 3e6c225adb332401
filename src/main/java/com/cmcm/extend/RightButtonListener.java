package com.cmcm.extend;

import android.view.View;

import com.cmcm.util.StoreOpener;

final class RightButtonListener
    implements android.view.View.OnClickListener {

    final RatingDialog dialog;

    RightButtonListener(RatingDialog paramRatingDialog)
    {
        dialog = paramRatingDialog;
    }

    @Override
    public final void onClick(View paramView)
    {
        // choice 1 (rated) is set whether or not a listener exists, and the store opens before
        // dismissing.
        dialog.choice = 1;
        if (dialog.listener != null)
        {
            RatingDialog.RatingListener ratingListener = dialog.listener;
        }
        StoreOpener.openAppStore(dialog.context);
        dialog.dismiss();
    }
}
