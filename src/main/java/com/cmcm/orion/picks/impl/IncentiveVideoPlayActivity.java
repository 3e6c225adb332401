/*
 * Plays an incentive video ad full screen: launch stores the tracker in a static field and starts
 * the activity, and onCreate sends create-view, full-screen and show events, registers the ad and
 * requests cover images. Playback needs both a resumed activity and a surface texture;
 * loadRequested and surfaceChanged decide whether a resume only restarts the player or reloads the
 * video through startVideo. Pausing records the position in the tracker and sends PAUSE, and the
 * next resume sends RESUME once. The receiver listener is active only between onResume and
 * onPause. For the incentive and interstitial show types, back is swallowed and finish opens
 * VideoAdDetailActivity with the captured first and last frames.
 */
package com.cmcm.orion.picks.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.adsdk.R;
import com.cmcm.orion.picks.data.model.AdInfo;
import com.cmcm.orion.picks.incentive.PlaybackConfig;
import com.cmcm.orion.picks.incentive.VideoLog;
import com.cmcm.orion.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Full-screen player for an incentive ad whose tracker is set by launch. Close and learn-more
 * controls appear only for ad type SHOW_TYPE_VAST_INTERSTITIAL, and only after a quarter of the
 * duration has played.
 */
@TargetApi(14)
public class IncentiveVideoPlayActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener, AdLoader.AdLoadCallback
{
    private SurfaceTexture surfaceTexture;
    /**
     * Set by launch and read on nearly every path. Nothing in this class sets it back to null.
     */
    static AdTracker sAdManager;
    /**
     * True when the current texture is not the one the player was bound to, or when the texture
     * was destroyed. It forces onResume to reload instead of restart.
     */
    private boolean surfaceChanged;
    VideoPlayer mediaPlayer;
    private ImageView closePortraitView;
    private ImageView closeLandscapeView;
    private ImageView volumePortraitView;
    private ImageView volumeLandscapeView;
    private TextView learnMorePortraitView;
    private TextView learnMoreLandscapeView;
    ProgressBar progressBar;
    private AdCreative adData;
    int duration;
    int currentPosition;
    /**
     * Set by startVideo and cleared by pauseVideo. A texture that arrives later starts the video
     * only while this is true.
     */
    private boolean loadRequested;
    private static PlaybackConfig sPlaybackConfig;
    /**
     * Starts true and is replaced by the first applyVolume call in onCreate.
     */
    private boolean muted;
    private VastTextureView videoView;
    /**
     * Weak references to bitmaps that finish passes to the detail screen. An empty or cleared
     * reference passes null.
     */
    WeakReference firstFrameRef;
    WeakReference lastFrameRef;
    /**
     * Posted on the progress bar when playback restarts and removed in pauseVideo.
     */
    Runnable progressTicker;
    
    public IncentiveVideoPlayActivity() {
        this.muted = true;
        this.progressTicker = new IncentiveProgressTask(this);
    }
    
    // Reports the quartile event matching the given playback position.
    static void trackQuartile(final IncentiveVideoPlayActivity activity, final int position) {
        // If the duration is zero, progress stays 0 and nothing is reported. Otherwise, for
        // example, 45000 of 60000 gives 0.75 and sends THIRDQUARTILE.
        float progress = 0.0F;
        final float seconds = position * 1.0F / 1000.0F;
        final float totalSeconds = activity.duration * 1.0F / 1000.0F;
        if (totalSeconds != 0.0F) {
            progress = seconds / totalSeconds;
        }
        if (progress >= 0.25F && progress < 0.5F) {
            IncentiveVideoPlayActivity.sAdManager.track(AdTracker.TrackingEvent.FIRSTQUARTILE, activity.duration, position);
        }
        else if (progress >= 0.5F && progress < 0.75F) {
            IncentiveVideoPlayActivity.sAdManager.track(AdTracker.TrackingEvent.MIDPOINT, activity.duration, position);
        }
        else if (progress >= 0.75 && progress <= 1.0F) {
            IncentiveVideoPlayActivity.sAdManager.track(AdTracker.TrackingEvent.THIRDQUARTILE, activity.duration, position);
        }
    }
    
    /**
     * With a null context or tracker, nothing happens and false is returned. Otherwise the given
     * tracker replaces any earlier one before the activity starts.
     */
    public static boolean launch(final Context context, final AdTracker tracker) {
        boolean launched = false;
        if (context != null && tracker != null) {
            IncentiveVideoPlayActivity.sAdManager = tracker;
            final Intent intent = new Intent(context, IncentiveVideoPlayActivity.class);
            // Required when context is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            launched = true;
        }
        return launched;
    }
    
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        Logger.debug(VideoLog.TAG, "video activity:onCreate");
        this.setContentView(R.layout.cm_activity_incentive_video);
        // Both checks are needed, because the tracker and its creative are read right below.
        // finish then finds no ad type, so no detail screen opens.
        if (IncentiveVideoPlayActivity.sAdManager == null || IncentiveVideoPlayActivity.sAdManager.creative == null) {
            this.finish();
            return;
        }
        this.adData = IncentiveVideoPlayActivity.sAdManager.creative;
        final WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
        // Adds the fullscreen flag to the window's existing flags, keeping the others.
        attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        this.getWindow().setAttributes(attributes);
        this.mediaPlayer = new VideoPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        (this.videoView = (VastTextureView)this.findViewById(R.id.video_full_screen)).setSurfaceTextureListener(this);
        (this.closePortraitView = (ImageView)this.findViewById(R.id.vast_img_close_portrait)).setOnClickListener(this);
        (this.volumePortraitView = (ImageView)this.findViewById(R.id.vast_img_volume_portrait)).setOnClickListener(this);
        (this.closeLandscapeView = (ImageView)this.findViewById(R.id.vast_img_close_landscape)).setOnClickListener(this);
        (this.volumeLandscapeView = (ImageView)this.findViewById(R.id.vast_img_volume_landscape)).setOnClickListener(this);
        this.progressBar = (ProgressBar)this.findViewById(R.id.video_full_screen_progress);
        (this.learnMoreLandscapeView = (TextView)this.findViewById(R.id.learn_more_landscape)).setOnClickListener(this);
        (this.learnMorePortraitView = (TextView)this.findViewById(R.id.learn_more_portrait)).setOnClickListener(this);
        if (this.adData != null) {
            final AdCreative.AdSize size = this.adData.getVideoSize(this);
            if (size != null) {
                final int width = size.width;
                final int height = size.height;
                final AspectRatioRelativeLayout aspectRatioRelativeLayout = (AspectRatioRelativeLayout)this.findViewById(R.id.vast_video_view_container);
                aspectRatioRelativeLayout.setAspectRatio(width / (float)height);
            }
        }
        // currentPosition is still 0 here, so close and learn-more stay hidden and only the volume
        // button shows.
        this.refreshControls();
        // duration is still 0 on a fresh instance, so these create and show events carry a zero
        // duration.
        IncentiveVideoPlayActivity.sAdManager.track(AdTracker.TrackingEvent.CREATE_VIEW, this.duration, 0);
        IncentiveVideoPlayActivity.sAdManager.track(AdTracker.TrackingEvent.FULL_SCREEN, this.duration, 0);
        IncentiveVideoPlayActivity.sAdManager.trackShow(this.duration);
        this.adData.shown=true;
        if (this.adData.adInfo!=null)
        {
            // Registers the ad info under its position id, and only when ad info exists.
            AdRegistry.register(this.adData.adInfo.posId,this.adData.adInfo);
        }
        // A mute saved in the tracker carries over; otherwise the device's current volume is used.
        // Neither case sends a tracker event.
        if (IncentiveVideoPlayActivity.sAdManager.muted) {
            this.applyVolume(0.0f, false);
        }
        else {
            this.applyVolume(AudioUtils.getCurrentVolume(this), false);
        }
        if (OrionSdk.getImageDownloadListener() != null && this.adData != null) {
            final List<AdCreative.MediaFile> mediaFiles = this.adData.mediaFiles;
            if (mediaFiles != null && mediaFiles.size() > 0) {
                // Pick the media file whose aspect ratio is closest to 1.2; an exact match wins at once.
                AdCreative.MediaFile selected = null;
                // Float.MAX_VALUE, so the first eligible file always becomes the first choice.
                float closestDistance = 3.4028235E38f;
                for (final AdCreative.MediaFile mediaFile : mediaFiles) {
                    // Only files of at least 300x250 with at least one URL count. For example,
                    // 640x480 (ratio 1.33, distance 0.13) loses to 600x480 (ratio 1.25, distance
                    // 0.05). On a tie the earlier file stays, because an equal distance skips.
                    if (mediaFile.width >= 300 && mediaFile.height >= 250 && mediaFile.urls != null && mediaFile.urls.size() > 0) {
                        final float ratio = mediaFile.width / (float)mediaFile.height;
                        if (ratio == 1.2f) {
                            selected = mediaFile;
                            break;
                        }
                        if (Math.abs(ratio - 1.2f) >= closestDistance) {
                            continue;
                        }
                        closestDistance = Math.abs(ratio - 1.2f);
                        selected = mediaFile;
                    }
                }
                if (selected != null) {
                    IncentiveVideoPlayActivity.sAdManager.selectedMediaFile = selected;
                    // The chosen file is also stored in the tracker, and only its first URL is
                    // requested.
                    OrionSdk.getImageDownloadListener().getBitmap((String)selected.urls.get(0), new MediaFileImageListener(this));
                }
            }
            // The creative's own image is requested whether or not a media file was chosen.
            OrionSdk.getImageDownloadListener().getBitmap(this.adData.imageUrl, new CreativeImageListener(this));
        }
    }
    
    private void refreshControls() {
        this.updateVolumeButton();
        this.updateLearnMoreButtons();
        this.updateCloseButtons();
    }
    
    private void updateVolumeButton() {
        // Only the button for the current orientation is visible, and its icon follows muted.
        if (AudioUtils.isLandscape(this)) {
            this.volumeLandscapeView.setVisibility(View.VISIBLE);
            this.volumeLandscapeView.setImageResource(this.muted ? R.drawable.vast_volume_off : R.drawable.vast_volume_on);
            this.volumePortraitView.setVisibility(View.GONE);
        }
        else {
            this.volumeLandscapeView.setVisibility(View.GONE);
            this.volumePortraitView.setVisibility(View.VISIBLE);
            this.volumePortraitView.setImageResource(this.muted ? R.drawable.vast_volume_off : R.drawable.vast_volume_on);
        }
    }
    
    final void updateCloseButtons() {
        // The position must pass a quarter of the duration. For example, with 30000 ms a position
        // of 7600 shows the button but 7500 does not. With a zero duration, a position of 0 never
        // qualifies.
        if (this.isEndCardType() && this.currentPosition > this.duration * 0.25f) {
            if (AudioUtils.isLandscape(this)) {
                this.closeLandscapeView.setVisibility(View.VISIBLE);
                this.closePortraitView.setVisibility(View.GONE);
            }
            else {
                this.closeLandscapeView.setVisibility(View.GONE);
                this.closePortraitView.setVisibility(View.VISIBLE);
            }
        }
        else {
            this.closeLandscapeView.setVisibility(View.GONE);
            this.closePortraitView.setVisibility(View.GONE);
        }
    }
    
    final void updateLearnMoreButtons() {
        // Uses the same type and quarter-duration check as updateCloseButtons.
        if (this.isEndCardType() && this.currentPosition > this.duration * 0.25f) {
            if (AudioUtils.isLandscape(this)) {
                this.learnMoreLandscapeView.setVisibility(View.VISIBLE);
                this.learnMorePortraitView.setVisibility(View.GONE);
            }
            else {
                this.learnMoreLandscapeView.setVisibility(View.GONE);
                this.learnMorePortraitView.setVisibility(View.VISIBLE);
            }
        }
        else {
            this.learnMoreLandscapeView.setVisibility(View.GONE);
            this.learnMorePortraitView.setVisibility(View.GONE);
        }
    }
    
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Rotation swaps the portrait and landscape controls, keeping their current state.
        this.refreshControls();
    }
    
    protected void onStart() {
        super.onStart();
        Logger.debug(VideoLog.TAG, "video activity:onStart");
        if (IncentiveVideoPlayActivity.sAdManager != null) {
            IncentiveVideoPlayActivity.sAdManager.showing = true;
        }
    }
    
    protected void onResume() {
        super.onResume();
        Logger.debug(VideoLog.TAG, "video activity:onResume");
        // Registered here and removed in onPause, so receiver events reach this screen only while
        // it is in the foreground.
        VastReceiver.register(this);
        VastReceiver.addListener(this);
        if (IncentiveVideoPlayActivity.sAdManager != null) {
            IncentiveVideoPlayActivity.sAdManager.paused = false;
            // RESUME is sent once for each PAUSE that pauseVideo sent, and the flag is then
            // cleared.
            if (IncentiveVideoPlayActivity.sAdManager.pauseTracked) {
                IncentiveVideoPlayActivity.sAdManager.track(AdTracker.TrackingEvent.RESUME, this.duration, this.mediaPlayer.getCurrentPosition());
                IncentiveVideoPlayActivity.sAdManager.pauseTracked = false;
            }
            // When the texture is unchanged, playback continues from the player's position.
            // Otherwise startVideo reloads from scratch, or on a first resume with no texture it
            // only sets loadRequested so that onSurfaceTextureAvailable starts the video later.
            if (this.mediaPlayer != null && this.surfaceTexture != null && !this.surfaceChanged) {
                this.mediaPlayer.start();
                this.progressBar.post(this.progressTicker);
            }
            else {
                this.startVideo();
            }
        }
    }
    
    private void startVideo() {
        // Set before the texture check, so a texture that arrives later still starts playback.
        this.loadRequested = true;
        if (this.surfaceTexture != null) {
            try {
                this.mediaPlayer.reset();
                this.mediaPlayer.attachSurfaceTexture(this.surfaceTexture);
                // The player is now bound to the current texture, so a later resume can go on.
                this.surfaceChanged = false;
                this.mediaPlayer.setDataSource(UrlUtils.resolve(this.adData.getVideoUrl(this)));
                this.mediaPlayer.prepare();
                this.mediaPlayer.setWakeMode(this, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
                this.mediaPlayer.setOnPreparedListener(new IncentivePreparedListener(this));
                this.mediaPlayer.setOnCompletionListener(new IncentiveCompletionListener(this));
            }
            catch (Exception ex) {
                AdTracker.reportError(this.adData);
                // These types show no close and swallow back, so without a video the screen
                // moves on to its end card.
                if (this.isSkippableType() || this.isEndCardType()) {
                    this.finish();
                }
            }
        }
        else {
            // This case is picked up again by onSurfaceTextureAvailable while loadRequested stays
            // true.
            Logger.debug(VideoLog.TAG, "video activity:play mTexture is null");
        }
    }
    
    protected void onPause() {
        super.onPause();
        Logger.debug(VideoLog.TAG, "video activity: onPause");
        VastReceiver.removeListener(this);
        VastReceiver.unregister(this);
        // A completed video is not paused, so no PAUSE event follows the end.
        if (IncentiveVideoPlayActivity.sAdManager != null && !IncentiveVideoPlayActivity.sAdManager.isCompleted()) {
            this.pauseVideo();
        }
    }
    
    private void pauseVideo() {
        // Clearing this stops a texture that arrives while paused from starting playback.
        this.loadRequested = false;
        // onPause and onPauseRequested can both call this method; the paused flag makes sure only
        // the first one tracks and pauses. onResume clears the flag.
        if (!IncentiveVideoPlayActivity.sAdManager.paused) {
            IncentiveVideoPlayActivity.sAdManager.paused = true;
            this.progressBar.removeCallbacks(this.progressTicker);
            if (this.mediaPlayer != null) {
                Logger.debug(VideoLog.TAG, "video activity:to pause,set play time =" + this.mediaPlayer.getCurrentPosition());
                IncentiveVideoPlayActivity.sAdManager.playPosition = this.mediaPlayer.getCurrentPosition();
                IncentiveVideoPlayActivity.sAdManager.track(AdTracker.TrackingEvent.PAUSE, this.duration, IncentiveVideoPlayActivity.sAdManager.playPosition);
                IncentiveVideoPlayActivity.sAdManager.pauseTracked = true;
                this.mediaPlayer.pause();
            }
        }
    }
    
    public void onClick(final View view) {
        final int id = view.getId();
        // The click is tracked with the last position stored by applyVolume or by other code.
        if (id == R.id.learn_more_portrait || id == R.id.learn_more_landscape) {
            IncentiveVideoPlayActivity.sAdManager.handleClick(this);
            IncentiveVideoPlayActivity.sAdManager.track(AdTracker.TrackingEvent.CLICK_TRACKING, this.duration, this.currentPosition);
            // This branch has no statements, so the click path ends after tracking.
            if (IncentiveVideoPlayActivity.sPlaybackConfig != null) {
            }
        }
        else {
            if (id == R.id.vast_img_close_portrait || id == R.id.vast_img_close_landscape) {
                // For the incentive and interstitial types, finish first opens the detail screen.
                this.finish();
                return;
            }
            if (id == R.id.vast_img_volume_portrait || id == R.id.vast_img_volume_landscape) {
                // A device at volume 0 sends no event. When muted, the tap restores the device
                // volume; otherwise it sets 0.
                final boolean trackChange = AudioUtils.getCurrentVolume(this) != 0.0f;
                this.applyVolume(this.muted ? AudioUtils.getCurrentVolume(this) : 0.0f, trackChange);
            }
        }
    }
    
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(VideoLog.TAG, "video activity:onDestroy");
        // Only the player is released here; the receiver was already removed in onPause.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }
    
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Key code 4 is the back key. For the incentive and interstitial types it returns false
        // and the system does nothing. For example, back on any other type, or any other key,
        // falls through to super.
        return (keyCode != 4 || (!this.isSkippableType() && !this.isEndCardType())) && super.onKeyDown(keyCode, keyEvent);
    }
    
    public void finish() {
        Logger.debug(VideoLog.TAG, "video activity:finish");
        // The detail screen starts before the activity closes. The frames may be null if they were
        // never captured or have been collected.
        if (IncentiveVideoPlayActivity.sAdManager != null && (this.isSkippableType() || this.isEndCardType())) {
            VideoAdDetailActivity.start(this, IncentiveVideoPlayActivity.sAdManager, (this.firstFrameRef != null) ? (Bitmap)this.firstFrameRef.get() : null, (this.lastFrameRef != null) ? (Bitmap)this.lastFrameRef.get() : null);
        }
        super.finish();
    }
    
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
        // Compares by identity. The first texture after a null one always counts as changed, which
        // sends onResume down the reload path.
        this.surfaceChanged = (this.surfaceTexture != surfaceTexture);
        this.surfaceTexture = surfaceTexture;
        // Starts playback only after a resume has asked for it and no pause has come since.
        if (this.mediaPlayer != null && this.loadRequested) {
            Logger.debug(VideoLog.TAG, "video activity: onSurfaceTextureAvailable -- >play");
            this.startVideo();
        }
    }
    
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {
    }
    
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        // Forces a full reload on the next resume. Returning true lets the view release the
        // texture.
        this.surfaceChanged = true;
        // With surfaceTexture null and surfaceChanged true, the next onResume goes through
        // startVideo.
        this.surfaceTexture = null;
        return true;
    }
    
    public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
    }
    
    private void applyVolume(final float volume, final boolean trackChange) {
        // Only an exact 0 counts as muted. The state is copied to the tracker so a later launch
        // can restore it.
        this.muted = (volume == 0.0f);
        IncentiveVideoPlayActivity.sAdManager.muted = this.muted;
        this.currentPosition = this.mediaPlayer.getCurrentPosition();
        if (trackChange) {
            IncentiveVideoPlayActivity.sAdManager.track(this.muted ? AdTracker.TrackingEvent.MUTE : AdTracker.TrackingEvent.UNMUTE, this.duration, this.currentPosition);
        }
        final float maxVolume = AudioUtils.getMaxVolume(this);
        float ratio;
        // Avoids dividing by zero. For example, volume 5 with a maximum of 15 gives a gain of
        // about 0.33, and a maximum of 0 gives silence.
        if (maxVolume == 0.0f) {
            ratio = 0.0f;
        }
        else {
            ratio = volume / maxVolume;
        }
        this.mediaPlayer.setVolume(ratio, ratio);
        this.updateVolumeButton();
    }
    
    @Override
    public final void onPauseRequested() {
        // Receiver pauses apply only to the incentive and interstitial types; other types keep
        // playing.
        if (this.isSkippableType() || this.isEndCardType()) {
            this.pauseVideo();
        }
    }
    
    @Override
    public final void onFinishRequested() {
    }
    
    @Override
    public final void onVolumeChanged() {
        final float volume = AudioUtils.getCurrentVolume(this);
        // Only a change from unmuted to device volume 0 is reported, as MUTE; raising the volume
        // is applied without an event.
        this.applyVolume(volume, !this.muted && volume == 0.0f);
    }
    
    @Override
    public final void onSystemIntent(final Intent intent) {
    }
    
    /**
     * Checks for the SHOW_TYPE_VAST_INCENTIVE type.
     */
    private boolean isSkippableType() {
        return this.getAdType() == Const.SHOW_TYPE_VAST_INCENTIVE;
    }
    
    /**
     * Checks for the SHOW_TYPE_VAST_INTERSTITIAL type, which is the only type that shows close and
     * learn-more controls.
     */
    private boolean isEndCardType() {
        return this.getAdType() == Const.SHOW_TYPE_VAST_INTERSTITIAL;
    }
    
    private int getAdType() {
        if (this.adData != null) {
            final AdInfo info = this.adData.adInfo;
            if (info != null) {
                return info.adType;
            }
        }
        // With no creative or ad info this returns -1, which matches neither show type.
        return -1;
    }
}
