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
        // choice is set to 1 only when a listener exists, but the store opens either way before
        // dismissing.
        if (dialog.listener != null)
        {
            dialog.choice = 1;
            RatingDialog.RatingListener ratingListener = dialog.listener;
        }
        StoreOpener.openAppStore(dialog.context);
        dialog.dismiss();
    }
}
