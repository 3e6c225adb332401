/*
 * Runs on a background thread and sends one "cmfl_gp" event whose "type" parameter is the choice
 * as text; for example, choice 1 is sent as "1" and an unset choice as "0".
 */
package com.cmcm.extend;

import com.cmcm.flashlight.MoSecurityApplication;
import com.drarivik.kbatterydoctor.report.EventReporter;

import java.util.HashMap;
import java.util.Map;

final class StatsReporter
    implements Runnable {

    final int choice;
    final RatingDialog dialog;

    StatsReporter(RatingDialog dialog, int choice)
    {
        this.dialog = dialog;
        this.choice = choice;
    }

    @Override
    public final void run()
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "" + choice);
        EventReporter.report(MoSecurityApplication.getInstance(), "cmfl_gp", params);
    }
}
