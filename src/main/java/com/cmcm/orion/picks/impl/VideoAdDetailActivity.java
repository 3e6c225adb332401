/*
 * Shows the rewarded video's end card. start stores the tracker and the chosen image in static
 * fields before launching the activity, and onCreate reads them, so start must be the launch path.
 * The image is cleared on destroy, while the tracker stays set.
 */
package com.cmcm.orion.picks.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cmcm.orion.adsdk.R;

/**
 * The rewarded video's end card: the ad's image, and learn-more to its landing page.
 */
public class VideoAdDetailActivity extends Activity {
    static AdTracker sAdManager;
    static Bitmap sImage;

    /** Shows the last frame, or the first when the last is gone. */
    public static void start(Context context, AdTracker tracker, Bitmap firstFrame, Bitmap lastFrame) {
        sAdManager = tracker;
        // The last frame wins; if both frames are null, the card shows no image.
        sImage = lastFrame != null ? lastFrame : firstFrame;
        context.startActivity(new Intent(context, VideoAdDetailActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cm_activity_video_ad_detail);
        // Without a tracker the card has nothing to open or track, so it closes at once.
        if (sAdManager == null) {
            finish();
            return;
        }
        if (sImage != null) {
            ((ImageView) findViewById(R.id.detail_image)).setImageBitmap(sImage);
        }
        findViewById(R.id.detail_learn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sAdManager.handleClick(VideoAdDetailActivity.this);
                // CLICK_TRACKING is not a once-only event, so every tap is sent.
                sAdManager.track(AdTracker.TrackingEvent.CLICK_TRACKING, 0, 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sImage = null;
    }
}
