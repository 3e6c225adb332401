package com.cmcm.extend;

import android.view.View;

import com.cmcm.util.StoreOpener;

final class RightButtonListener
    implements android.view.View.OnClickListener {

    final RatingDialog dialog;

    RightButtonListener(RatingDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        // choice 1 (rated) is set, and the store opens before dismissing.
        dialog.choice = 1;
        StoreOpener.openAppStore(dialog.context);
        dialog.dismiss();
    }
}
