/*
 * Holds one process-wide handle to the private "report_config" preferences file, created on the
 * first getInstance call and reused after that. setDebugCampaign writes one string into it, and
 * other classes, such as ChannelUtil, write to the public prefs field directly.
 */
package com.drarivik.kbatterydoctor.config;

import android.content.Context;
import android.content.SharedPreferences;

public final class ReportConfig {
    private static ReportConfig instance;
    private final String prefsName;
    private final String keyTimeReported;
    private final String keyUserPlan;
    private final String keyEmptyChannel;
    private final String keyDebugCampaign;
    private final String keyNewCampaign;
    public SharedPreferences prefs;
    private Context appContext;

    private ReportConfig(final Context context) {
        this.prefsName = "report_config";
        this.keyTimeReported = "aviable_time_reported";
        this.keyUserPlan = "preferences_user_plan";
        this.keyEmptyChannel = "is_empty_channel";
        this.keyDebugCampaign = "debug_campaign";
        this.keyNewCampaign = "new_campaign";
        // The application context is kept rather than the caller's, so the singleton never holds
        // an Activity alive.
        this.appContext = context.getApplicationContext();
        this.prefs = this.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static synchronized ReportConfig getInstance(final Context context) {
        if (ReportConfig.instance == null) {
            ReportConfig.instance = new ReportConfig(context);
        }
        return ReportConfig.instance;
    }

    public final void setDebugCampaign(final String campaign) {
        final SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString(keyDebugCampaign, campaign);
        // commit writes synchronously on the calling thread, so the value is on disk when this
        // method returns.
        edit.commit();
    }
}
