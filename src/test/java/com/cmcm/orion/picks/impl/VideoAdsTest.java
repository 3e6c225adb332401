package com.cmcm.orion.picks.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.flashlight.Device;
import com.cmcm.flashlight.StandInRule;
import com.cmcm.flashlight.Wait;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.R;
import com.cmcm.orion.picks.data.model.AdInfo;
import com.cmcm.orion.picks.webview.PicksBrowser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Application app;

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
        app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    /** The stand-in's creative for the posId, its video known to the device's player (20 s). */
    private AdTracker tracker(String posId, int adType) {
        AdCreative creative = AdCreative.load(new AdInfo(posId, adType));
        assertNotNull(creative);
        for (AdCreative.MediaFile video : creative.videoFiles) {
            // Only the first URL of each video is registered, as a 20000 ms clip with no
            // preparation delay; the shadow player fails on sources it does not know, which the
            // cannot-play test relies on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.urls.get(0)), new ShadowMediaPlayer.MediaInfo(20000, 0));
        }
        return new AdTracker(creative);
    }

    private void awaitTracked(String posId, String... events) throws InterruptedException {
        // Events are awaited one after another, and each request must match both posid and event.
        for (String event : events) {
            Wait.until(event, () -> standIn.server.adRequests.stream()
                    .anyMatch(r -> posId.equals(r.get("posid")) && event.equals(r.get("event"))));
        }
    }

    private long tracked(String event) {
        // Counts over all posIds, so it is used only in a test that tracks a single posId.
        return standIn.server.adRequests.stream().filter(r -> event.equals(r.get("event"))).count();
    }

    /** The device's player reports the video prepared and plays it for millis. */
    private void play(long millis) {
        // Advancing the main looper clock is what moves the shadow player's playback forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void rewardedVideoPlaysTracksAndEndsOnItsEndCard() throws Exception {
        assertTrue(IncentiveVideoPlayActivity.launch(app, tracker("55", Const.SHOW_TYPE_VAST_INTERSTITIAL)));
        ActivityController<IncentiveVideoPlayActivity> controller = Robolectric.buildActivity(
                IncentiveVideoPlayActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        IncentiveVideoPlayActivity screen = controller.get();
        // A surface becoming available starts playback, and the close button stays hidden at
        // first.
        screen.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        assertEquals(View.GONE, screen.findViewById(R.id.vast_img_close_portrait).getVisibility());
        play(3000);
        // Back on the same surface, the video goes on from where it stopped.
        controller.pause().resume();
        // At least 2000 ms of the 3000 ms played must survive pause and resume.
        assertTrue(screen.mediaPlayer.getCurrentPosition() >= 2000);
        play(3000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vast_img_close_portrait).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.learn_more_portrait).getVisibility());

        // Another 15 s brings the total past the 20 s clip, so the video ends, the activity
        // finishes and the end-card activity is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(screen.isFinishing());
        assertEquals(VideoAdDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        awaitTracked("55", "impression", "creativeView", "fullscreen", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete");
    }

    @Test
    public void rewardedVideoThatCannotPlayMovesOnToItsEndCard() throws Exception {
        // No media info is added for posId 59, so the player cannot play it, and the activity goes
        // straight to the end card once the surface appears.
        IncentiveVideoPlayActivity.launch(app, new AdTracker(AdCreative.load(new AdInfo("59", Const.SHOW_TYPE_VAST_INTERSTITIAL))));
        IncentiveVideoPlayActivity screen = Robolectric.buildActivity(IncentiveVideoPlayActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        screen.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        assertTrue(screen.isFinishing());
        assertEquals(VideoAdDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quartilesAreTrackedOnceEachByPosition() throws Exception {
        IncentiveVideoPlayActivity.launch(app, tracker("56", Const.SHOW_TYPE_VAST_INCENTIVE));
        IncentiveVideoPlayActivity screen = Robolectric.buildActivity(IncentiveVideoPlayActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // duration is set by hand so that trackQuartile can be fed positions without playing
        // anything.
        screen.duration = 20000;
        // With 20000 ms the quarters fall at 5000, 10000 and 15000: 4999 tracks nothing, 5000
        // tracks firstQuartile, 10000 midpoint and 15000 thirdQuartile, and the final 5000 must
        // not track firstQuartile again.
        for (int position : new int[] {4999, 5000, 9000, 10000, 15000, 20000, 5000}) {
            IncentiveVideoPlayActivity.trackQuartile(screen, position);
        }
        awaitTracked("56", "firstQuartile", "midpoint", "thirdQuartile");
        Thread.sleep(300);
        assertEquals(1, tracked("firstQuartile"));
        assertEquals(1, tracked("thirdQuartile"));
        assertEquals("close waits for a quarter only for type 50004", View.GONE,
                screen.findViewById(R.id.vast_img_close_portrait).getVisibility());
    }

    @Test
    public void fullScreenVideoPlaysWithMuteLearnMoreAndClose() throws Exception {
        AdTracker tracker = tracker("57", Const.SHOW_TYPE_VAST_INTERSTITIAL);
        tracker.showFullScreen(app);
        FullScreenVideoActivity screen = Robolectric.buildActivity(FullScreenVideoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vast_wifi_tag).getVisibility());
        screen.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        play(3000);
        assertTrue(screen.playPosition >= 2000);
        // The remaining time uses integer division: at position 3000 it is (20000 - 3000) / 1000 =
        // 17, shown as "17s".
        assertEquals((20000 - screen.playPosition) / 1000 + "s", ((TextView) screen.findViewById(R.id.vast_time_sec)).getText().toString());

        ImageView volume = screen.findViewById(R.id.vast_img_volume);
        // Each click flips both the sound and the icon, first to volume off and then back to on,
        // and tracks mute and then unmute.
        volume.performClick();
        assertEquals(R.drawable.vast_volume_off, shadowOf(volume.getDrawable()).getCreatedFromResId());
        volume.performClick();
        assertEquals(R.drawable.vast_volume_on, shadowOf(volume.getDrawable()).getCreatedFromResId());
        awaitTracked("57", "start", "mute", "unmute");

        // Learn more opens PicksBrowser and sends a clicktracking request.
        screen.findViewById(R.id.learn_more).performClick();
        assertEquals(PicksBrowser.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        awaitTracked("57", "clicktracking");

        // Back counts as a close by the user and finishes the activity.
        screen.onBackPressed();
        assertTrue(tracker.closedByUser);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void screenOffPausesVolumeToZeroTracksMuteAndHomeOrTheRootViewCloses() throws Exception {
        AdTracker tracker = tracker("58", Const.SHOW_TYPE_VAST_INTERSTITIAL);
        tracker.showFullScreen(app);
        FullScreenVideoActivity screen = Robolectric.buildActivity(FullScreenVideoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        screen.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        play(3000);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.muted);
        awaitTracked("58", "mute");

        assertTrue(screen.mediaPlayer.isPlaying());
        // Screen off pauses the player, as isPlaying before and after shows.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.mediaPlayer.isPlaying());

        // CLOSE_SYSTEM_DIALOGS with reason homekey finishes the activity without counting as a
        // user close, while a click on the root view does count.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertFalse(tracker.closedByUser);
        screen.findViewById(R.id.root_view).performClick();
        assertTrue(tracker.closedByUser);
    }
}
