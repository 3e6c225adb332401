/*
 * Click handler for the rating dialog's left button that stores a choice and closes the dialog;
 * the dialog's dismiss() then sends the report.
 */
package com.cmcm.extend;

import android.view.View;

final class LeftButtonListener
    implements android.view.View.OnClickListener {

    final RatingDialog dialog;

    LeftButtonListener(RatingDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        // choice 2 (declined) is reported on dismiss.
        dialog.choice = 2;
        dialog.dismiss();
    }
}
