package com.cmcm.extend;

import android.view.View;

import com.cmcm.util.StoreOpener;

final class RatingLayoutListener
    implements android.view.View.OnClickListener {

    final RatingDialog dialog;

    RatingLayoutListener(RatingDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        // Like the right button, this sets choice 1, then opens the store and dismisses.
        dialog.choice = 1;
        StoreOpener.openAppStore(dialog.context);
        dialog.dismiss();
    }
}
