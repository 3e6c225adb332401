/*
 * Plays a video ad full screen, using the creative held by the static sAdManager tracker, which
 * must be set before the activity starts; onCreate finishes at once when the tracker or its
 * creative is missing. Playback starts only after both onResume and onSurfaceTextureAvailable have
 * run, in either order, because each of them calls startPlayback, which checks the resumed and
 * surfaceReady flags. Pausing copies the player position into the tracker. Pause, finish, volume
 * and home-key events come from a broadcast receiver through the inner ScreenEventListener.
 * onDestroy releases the player and sets the static tracker to null, so every new launch needs a
 * fresh tracker.
 */
package com.cmcm.orion.picks.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.adsdk.R;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.utils.NetworkUtils;

@TargetApi(14)
public class FullScreenVideoActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener {
    /**
     * Shared with other classes in the package and read on almost every path here. onDestroy sets
     * it to null.
     */
    static AdTracker sAdManager;
    private SurfaceTexture surfaceTexture;
    VideoPlayer mediaPlayer;
    private ImageView volumeButton;
    /**
     * Set once a texture has arrived. Together with resumed, it lets startPlayback go ahead.
     */
    private boolean surfaceReady;
    private boolean resumed;
    private boolean muted;
    /**
     * Read from the "VastSmallView" intent extra. When true, a root-view tap or back press closes
     * the screen without setting the tracker's closedByUser flag.
     */
    private boolean vastSmallView;
    private ScreenEventListener receiver;
    Handler handler;
    TextView timeSecView;
    private ImageView coverImage;
    private AdCreative adData;
    /**
     * Position in milliseconds. It is refreshed from the player on pause and on volume changes,
     * and it is sent with click and tracker events.
     */
    int playPosition;
    int duration;
    
    public FullScreenVideoActivity() {
        this.surfaceReady = false;
        this.resumed = false;
        this.muted = false;
        this.vastSmallView = false;
        this.receiver = null;
    }
    
    // Reports the quartile event matching the given playback position.
    static void trackQuartile(final FullScreenVideoActivity activity, final int position) {
        // The two divisions by 1000 cancel out, so this is position / duration. For example, 30000
        // / 60000 gives 0.5, which falls in the MIDPOINT band. Values below 0.25 or above 1.0 send
        // nothing, and nothing here stops the same band from being reported again on a later call.
        final float progress = position * 1.0F / 1000.0F / (activity.duration * 1.0F / 1000.0F);
        if (progress >= 0.25F && progress < 0.5F) {
            FullScreenVideoActivity.sAdManager.track(AdTracker.TrackingEvent.FIRSTQUARTILE, activity.duration, position);
        }
        else if (progress >= 0.5F && progress < 0.75F) {
            FullScreenVideoActivity.sAdManager.track(AdTracker.TrackingEvent.MIDPOINT, activity.duration, position);
        }
        else if (progress >= 0.75 && progress <= 1.0F) {
            FullScreenVideoActivity.sAdManager.track(AdTracker.TrackingEvent.THIRDQUARTILE, activity.duration, position);
        }
    }
    
    /**
     * Adds one second in milliseconds and returns the new value; for example, 4000 becomes 5000.
     */
    static int advancePlayPosition(final FullScreenVideoActivity activity) {
        return activity.playPosition += 1000;
    }
    
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.cm_activity_new_screen_video);
        // Returning early leaves mediaPlayer null. pausePlayback and onDestroy check for that.
        if (FullScreenVideoActivity.sAdManager == null) {
            this.finish();
            return;
        }
        this.adData = FullScreenVideoActivity.sAdManager.creative;
        if (this.adData == null) {
            this.finish();
            return;
        }
        this.vastSmallView = this.getIntent().getBooleanExtra("VastSmallView", false);
        this.handler = new Handler();
        this.mediaPlayer = new VideoPlayer();
        this.receiver = new ScreenEventListener();
        // The receiver and the listener stay registered until onDestroy. Pause, finish and volume
        // events therefore still arrive while this activity is stopped.
        VastReceiver.register(this);
        VastReceiver.addListener(this.receiver);
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.root_view).setOnClickListener(this);
        this.findViewById(R.id.rl_wifi_tag).setVisibility(View.VISIBLE);
        this.findViewById(R.id.learn_more).setOnClickListener(this);
        this.findViewById(R.id.learn_more_full).setOnClickListener(this);
        // The learn_more button is shown in portrait and learn_more_full in landscape.
        // onConfigurationChanged repeats the same choice after rotation.
        final boolean landscape = AudioUtils.isLandscape(this);
        this.findViewById(R.id.learn_more).setVisibility(landscape ? View.GONE : View.VISIBLE);
        this.findViewById(R.id.learn_more_full).setVisibility(landscape ? View.VISIBLE : View.GONE);
        final VastTextureView vastTextureView = (VastTextureView)this.findViewById(R.id.vast_ad);
        vastTextureView.setSurfaceTextureListener(this);
        vastTextureView.setOnClickListener(this);
        (this.volumeButton = (ImageView)this.findViewById(R.id.vast_img_volume)).setVisibility(View.VISIBLE);
        this.volumeButton.setOnClickListener(this);
        this.timeSecView = (TextView)this.findViewById(R.id.vast_time_sec);
        this.coverImage = (ImageView)this.findViewById(R.id.iv_cover_image);
        if (this.adData != null) {
            final AdCreative.AdSize size = this.adData.getVideoSize(this);
            if (size != null) {
                final int width = size.width;
                final int height = size.height;
                final AspectRatioRelativeLayout aspectRatioRelativeLayout = (AspectRatioRelativeLayout)this.findViewById(R.id.vast_video_view_container);
                // Width over height sets the container's shape. For example, 1280x720 gives about
                // 1.78.
                aspectRatioRelativeLayout.setAspectRatio(width / (float)height);
            }
        }
        // On Wi-Fi the time tag is shown; otherwise the Wi-Fi tag and its divider are shown
        // instead.
        if (NetworkUtils.isWifiConnected(this)) {
            this.findViewById(R.id.vast_wifi_tag).setVisibility(View.GONE);
            this.findViewById(R.id.wifi_time_divider_line).setVisibility(View.GONE);
            this.findViewById(R.id.vast_time_sec_tag).setVisibility(View.VISIBLE);
        }
        else {
            this.findViewById(R.id.vast_wifi_tag).setVisibility(View.VISIBLE);
            this.findViewById(R.id.wifi_time_divider_line).setVisibility(View.VISIBLE);
            this.findViewById(R.id.vast_time_sec_tag).setVisibility(View.GONE);
        }
        // The starting volume follows the device's current volume without sending a tracker event,
        // so a device at volume 0 starts muted.
        this.applyVolume(AudioUtils.getCurrentVolume(this), false);
    }
    
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        final boolean landscape = AudioUtils.isLandscape(this);
        this.findViewById(R.id.learn_more).setVisibility(landscape ? View.GONE : View.VISIBLE);
        this.findViewById(R.id.learn_more_full).setVisibility(landscape ? View.VISIBLE : View.GONE);
    }
    
    protected void onStart() {
        super.onStart();
        if (FullScreenVideoActivity.sAdManager != null) {
            // An ad whose tracker is already complete is not shown again. showing stays true until
            // finish resets it.
            if (FullScreenVideoActivity.sAdManager.isCompleted()) {
                this.finish();
                return;
            }
            FullScreenVideoActivity.sAdManager.showing = true;
        }
    }
    
    protected void onResume() {
        super.onResume();
        this.startPlayback();
    }
    
    private void startPlayback() {
        this.resumed = true;
        // All three conditions must hold. A surface that arrives before resume, or a resume that
        // comes before the surface, does nothing until the other call arrives.
        if (this.surfaceTexture != null && FullScreenVideoActivity.sAdManager != null && this.surfaceReady) {
            try {
                // Reset clears any earlier source before the texture and URL are bound again.
                this.mediaPlayer.reset();
                this.mediaPlayer.attachSurfaceTexture(this.surfaceTexture);
                this.mediaPlayer.setDataSource(UrlUtils.resolve(this.adData.getVideoUrl(this)));
                this.mediaPlayer.prepare();
                this.mediaPlayer.setWakeMode(this, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
                this.mediaPlayer.setOnPreparedListener(new FullScreenPreparedListener(this));
                this.mediaPlayer.setOnCompletionListener(new FullScreenCompletionListener(this));
            }
            catch (Exception e) {
                Log.e("stacktrace_tag", "stackerror:", e);
                AdTracker.reportError(this.adData);
            }
        }
    }
    
    protected void onPause() {
        super.onPause();
        // After completion there is no pause, so the final position stored in the tracker and the
        // lack of a PAUSE event stay as they were.
        if (FullScreenVideoActivity.sAdManager != null && !FullScreenVideoActivity.sAdManager.isCompleted()) {
            this.pausePlayback(true);
        }
    }
    
    /**
     * trackPause is true for the lifecycle pause and false for pauses requested by the receiver.
     * Even when true, PAUSE is not sent if the user has already closed the ad.
     */
    protected final void pausePlayback(final boolean trackPause) {
        if (this.mediaPlayer != null) {
            this.playPosition = this.mediaPlayer.getCurrentPosition();
            FullScreenVideoActivity.sAdManager.playPosition = this.playPosition;
            if (trackPause && !FullScreenVideoActivity.sAdManager.closedByUser) {
                FullScreenVideoActivity.sAdManager.track(AdTracker.TrackingEvent.PAUSE, this.duration, this.playPosition);
            }
            this.mediaPlayer.pause();
        }
    }
    
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.id.vast_img_volume) {
            // No MUTE or UNMUTE is reported when the device volume is 0. When the tracker is
            // muted, the tap restores the device volume; otherwise it mutes with 0.
            final boolean trackChange = AudioUtils.getCurrentVolume(this) != 0.0f;
            this.applyVolume(FullScreenVideoActivity.sAdManager.muted ? AudioUtils.getCurrentVolume(this) : 0.0f, trackChange);
        }
        else if (id == R.id.learn_more || id == R.id.learn_more_full) {
            // When no ad info is present, the report uses an empty position id.
            OrionSdk.doVideoReport(Const.Event.CLICKED, (this.adData != null && this.adData.adInfo != null) ? this.adData.adInfo.posId : "", Const.KEY_VAST_VIDEO, 0, null, null);
            FullScreenVideoActivity.sAdManager.handleClick(this);
            FullScreenVideoActivity.sAdManager.track(AdTracker.TrackingEvent.CLICK_TRACKING, this.duration, this.playPosition);
            // After 500 ms, a DelayedClickTask runs on a new main-thread Handler.
            new Handler().postDelayed(new DelayedClickTask(this), 500L);
        }
        else if (id == R.id.root_view) {
            // The tap finishes the screen. closedByUser is set only for the full-size view, which
            // also stops the PAUSE event that onPause would otherwise send.
            if (!this.vastSmallView) {
                FullScreenVideoActivity.sAdManager.closedByUser = true;
            }
            this.finish();
        }
    }
    
    /**
     * The texture is ignored until onCreate has made the player. If the activity is already
     * resumed, playback starts right away.
     */
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
        if (this.mediaPlayer != null) {
            this.surfaceTexture = surfaceTexture;
            this.surfaceReady = true;
            if (this.resumed) {
                this.startPlayback();
            }
        }
    }
    
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {
    }
    
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        // Returning true lets TextureView release the texture; a new one arrives through
        // onSurfaceTextureAvailable.
        return true;
    }
    
    public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
    }
    
    private void applyVolume(final float volume, final boolean trackChange) {
        // Only an exact 0 counts as muted, and the state is copied to the tracker, which the
        // volume button reads on its next tap.
        this.muted = (volume == 0.0f);
        FullScreenVideoActivity.sAdManager.muted = this.muted;
        if (this.volumeButton != null) {
            this.volumeButton.setImageResource(this.muted ? R.drawable.vast_volume_off : R.drawable.vast_volume_on);
        }
        this.playPosition = this.mediaPlayer.getCurrentPosition();
        if (trackChange) {
            FullScreenVideoActivity.sAdManager.track(this.muted ? AdTracker.TrackingEvent.MUTE : AdTracker.TrackingEvent.UNMUTE, this.duration, this.playPosition);
        }
        // Device volume is turned into a 0–1 player gain. For example, 7 of 15 gives about 0.47.
        final float ratio = volume / AudioUtils.getMaxVolume(this);
        this.mediaPlayer.setVolume(ratio, ratio);
    }
    
    public void onBackPressed() {
        // Behaves the same as a root-view tap, marking the close as the user's unless this is the
        // small view.
        if (!this.vastSmallView) {
            FullScreenVideoActivity.sAdManager.closedByUser = true;
        }
        super.onBackPressed();
    }
    
    public void finish() {
        super.finish();
        // finish also runs from the receiver listener, so this reset happens whichever path closes
        // the screen.
        if (FullScreenVideoActivity.sAdManager != null) {
            FullScreenVideoActivity.sAdManager.showing = false;
        }
    }
    
    protected void onDestroy() {
        super.onDestroy();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        VastReceiver.removeListener(this.receiver);
        VastReceiver.unregister(this);
        this.handler = null;
        this.adData = null;
        // Clearing the shared tracker means that a later onCreate without a newly set tracker
        // finishes at once.
        FullScreenVideoActivity.sAdManager = null;
        this.surfaceTexture = null;
    }
    
    /**
     * Forwards receiver events to the outer activity for as long as the activity is alive.
     */
    final class ScreenEventListener implements AdLoader.AdLoadCallback
    {
        @Override
        public final void onPauseRequested() {
            FullScreenVideoActivity.this.pausePlayback(false);
        }
        
        @Override
        public final void onFinishRequested() {
            FullScreenVideoActivity.this.finish();
        }
        
        @Override
        public final void onVolumeChanged() {
            // Only a change from unmuted to device volume 0 is reported, as MUTE. A volume rise is
            // applied but never reported.
            final boolean trackChange = !FullScreenVideoActivity.this.muted && AudioUtils.getCurrentVolume(FullScreenVideoActivity.this) == 0.0f;
            FullScreenVideoActivity.this.applyVolume(AudioUtils.getCurrentVolume(FullScreenVideoActivity.this), trackChange);
        }
        
        @Override
        public final void onSystemIntent(final Intent intent) {
            // Only the "homekey" reason closes the screen; other system intents are ignored.
            if ("homekey".equals(intent.getStringExtra("reason"))) {
                FullScreenVideoActivity.this.finish();
            }
        }
    }
}
