package com.cmcm.extend;

import android.view.View;

import com.cmcm.util.StoreOpener;

final class RatingLayoutListener
    implements android.view.View.OnClickListener {

    final RatingDialog dialog;

    RatingLayoutListener(RatingDialog paramRatingDialog)
    {
        dialog = paramRatingDialog;
    }

    @Override
    public final void onClick(View paramView)
    {
        if (dialog.listener != null)
        {
            RatingDialog.RatingListener ratingListener = dialog.listener;
        }
        // Like the right button, this sets choice 1 whether or not a listener exists, then opens
        // the store and dismisses.
        dialog.choice = 1;
        StoreOpener.openAppStore(dialog.context);
        dialog.dismiss();
    }
}
