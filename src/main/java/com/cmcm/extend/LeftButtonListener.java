package com.cmcm.extend;

import android.view.View;

final class LeftButtonListener
    implements android.view.View.OnClickListener {

    final RatingDialog dialog;

    LeftButtonListener(RatingDialog paramRatingDialog)
    {
        dialog = paramRatingDialog;
    }

    @Override
    public final void onClick(View paramView)
    {
        // choice 2 (declined) is reported on dismiss, whether or not a listener exists.
        dialog.choice = 2;
        if (dialog.listener != null)
        {
            RatingDialog.RatingListener ratingListener = dialog.listener;
        }
        dialog.dismiss();
    }
}
