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
        // choice is set to 2 only when a listener exists. Otherwise dismiss reports the previous
        // value.
        if (dialog.listener != null)
        {
            dialog.choice = 2;
            RatingDialog.RatingListener ratingListener = dialog.listener;
        }
        dialog.dismiss();
    }
}
