/*
 * Shows a local video file on a TextureView and passes playback commands to a VideoPlayer that
 * each constructor creates. Callers load a path with loadVideo, which also records the video's
 * size for onMeasure, then drive playback through prepareAsync, start, stop and the other state
 * calls. The surface listener gives the player a Surface when the texture becomes available and
 * takes it back when the texture is destroyed, so the player only has a Surface while the view has
 * a texture. While attached to a window the view is registered with VastReceiver, and its
 * AdLoadCallback overrides pause and resume playback and pass on a hidden notice.
 */
package com.cmcm.orion.picks.impl.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.picks.impl.AdLoader;
import com.cmcm.orion.picks.impl.VastReceiver;
import com.cmcm.orion.picks.impl.VideoUtils;

import java.io.File;

@TargetApi(14)
public class Mp4Viewer extends TextureView implements AdLoader.AdLoadCallback {
  /**
   * Read from the loaded file; both stay 0 until loadVideo succeeds, and onMeasure applies aspect
   * scaling only when both are positive.
   */
  private int videoWidth;
  private int videoHeight;
  
  VideoPlayer player;
  private Surface surface;
  private AdLoader.AdLoadCallback listener;
  /**
   * Selects the onMeasure rule: 1 fits the video inside the view, 2 (the default) fills the view,
   * and any other value keeps the default measured size.
   */
  private int scaleType = 2;
  
  private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
      // The player is created in initPlayer before this listener is set, so in practice a new
      // Surface is made each time a texture appears.
      if (Mp4Viewer.this.player != null) {
        Mp4Viewer.this.surface = new Surface(surfaceTexture);
        Mp4Viewer.this.player.setSurface(Mp4Viewer.this.surface);
      }
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
      if (Mp4Viewer.this.player != null) {
        Mp4Viewer.this.player.setSurface(null);
      }
      // The Surface goes with its texture, which the view releases.
      if (Mp4Viewer.this.surface != null) {
        Mp4Viewer.this.surface.release();
        Mp4Viewer.this.surface = null;
      }
      // Returning true lets the TextureView release the SurfaceTexture itself.
      return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
  };
  
  /**
   * Set only when pauseForBackground pauses, so resumeFromBackground restarts only playback it
   * paused and not a pause made by the caller.
   */
  private boolean pausedAutomatically = false;

  public Mp4Viewer(Context context) {
    super(context);
    initPlayer();
  }

  public Mp4Viewer(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPlayer();
  }

  public Mp4Viewer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPlayer();
  }

  private void initPlayer() {
    player = new VideoPlayer(getContext());
    setSurfaceTextureListener(surfaceListener);
    setBackgroundColor(getResources().getColor(android.R.color.transparent));
    setFocusable(false);
  }

  // Only applied for apps targeting API level 23 or lower.
  @Override
  public void setBackgroundColor(int color) {
    // TextureView throws on setting a background when targetSdkVersion is 24 or higher, so the
    // transparent background from initPlayer is skipped there.
    if (getContext().getApplicationInfo().targetSdkVersion <= 23) {
      super.setBackgroundColor(color);
    }
  }

  public final void setDuration(int duration) {
    if (this.player != null) {
      this.player.setDuration(duration);
    }
  }

  public final boolean loadVideo(String path) {
    boolean success = false;
    // Returns false for a null or empty path, a file that does not exist, or any exception; the
    // dimensions are read before the player gets the path, so after a failure they may already be
    // partly updated.
    if ((!TextUtils.isEmpty(path)) && (new File(path).exists())) {
      try {
        this.videoWidth = VideoUtils.getVideoWidth(path);
        this.videoHeight = VideoUtils.getVideoHeight(path);
        this.player.setVideoPath(path);
        success = true;
      } catch (Exception e) {
      }
    }
    return success;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // getDefaultSize takes the spec's size for EXACTLY or AT_MOST and the video size only when
    // UNSPECIFIED. The cross products compare aspect ratios without dividing.
    int width = getDefaultSize(this.videoWidth, widthMeasureSpec);
    int height = getDefaultSize(this.videoHeight, heightMeasureSpec);
    if (this.scaleType == 1) {
      // Shrink one side so the video fits inside the view.
      if ((this.videoWidth > 0) && (this.videoHeight > 0))
        if (this.videoWidth * height > this.videoHeight * width) {
          // Example: a 1920x1080 video in a 1000x1000 view gives height 1080*1000/1920 = 562 after
          // truncation, then 563, which makes up for integer division rounding down.
          height = this.videoHeight * width / this.videoWidth;
          height++;
        } else if (this.videoWidth * height < this.videoHeight * width) {
          width = this.videoWidth * height / this.videoHeight;
          width++;
        }
    } else if ((this.scaleType == 2) && (this.videoWidth > 0) && (this.videoHeight > 0)) {
      // Grow one side so the video fills the view.
      if (this.videoWidth * height > this.videoHeight * width) {
        // Same 1920x1080 video in 1000x1000: width becomes 1920*1000/1080 = 1777, then 1778, so
        // the measured width exceeds the view's.
        width = this.videoWidth * height / this.videoHeight;
        width++;
      } else if (this.videoWidth * height < this.videoHeight * width) {
        height = this.videoHeight * width / this.videoWidth;
        height++;
      }
    }

    setMeasuredDimension(width, height);
  }

  public final void reset() {
    // reset, start, stop and release each pass a fixed state code; pauseForBackground checks for
    // the code start uses, and resumeFromBackground checks for the one stop uses.
    this.player.setState(0);
  }

  public final void start() {
    this.player.setState(3);
  }

  public final void seekTo(int position) {
    this.player.seekTo(position);
  }

  public final void stop() {
    this.player.setState(6);
  }

  public final void release() {
    this.player.setState(7);
  }

  public final int getState() {
    return this.player.getState();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Paired with the removal in onDetachedFromWindow, so the view is a listener only while
    // attached.
    VastReceiver.register(getContext());
    VastReceiver.addListener(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Any Throwable from detaching or unregistering is swallowed, so teardown never throws out of
    // the view.
    try {
      super.onDetachedFromWindow();
      VastReceiver.removeListener(this);
      VastReceiver.unregister(getContext());
    } catch (Throwable e) {
    }
  }

  public final void prepareAsync() {
    this.player.prepareAsync();
  }

  public final void setVolume(float leftVolume, float rightVolume) {
    this.player.setVolume(leftVolume, rightVolume);
  }

  /**
   * These go to the player, unlike setListener, whose callback is kept here and only receives
   * onHidden from notifyHidden.
   */
  public final void addListener(AdLoader.AdLoadCallback callback) {
    this.player.addListener(callback);
  }

  public final void removeListener(AdLoader.AdLoadCallback callback) {
    this.player.removeListener(callback);
  }

  public final void setListener(AdLoader.AdLoadCallback callback) {
    this.listener = callback;
  }

  public final void setOnErrorListener(MediaPlayer.OnErrorListener errorListener)
  {
    this.player.setOnErrorListener(errorListener);
  }

  @Override
  public final void pauseForBackground() {
    boolean appOnBackground = com.cmcm.orion.picks.impl.BackgroundChecker.isAppOnBackground(OrionSdk.getContext());
    // Pauses only when the player is in the state start sets and the checker does not report the
    // app as in the background; the flag marks this pause as automatic.
    if ((this.player != null) && (this.player.getState() == 3) && (!appOnBackground)) {
      this.pausedAutomatically = true;
      this.player.setState(4);
    }
  }

  @Override
  public final void resumeFromBackground() {
    // No restart if the player was stopped after the automatic pause; clearing the flag first
    // means one automatic pause yields at most one restart.
    if ((this.player != null) && (this.player.getState() != 6) && (this.pausedAutomatically)) {
      this.pausedAutomatically = false;
      start();
    }
  }

  @Override
  public final void notifyHidden() {
    if (this.listener != null)
      this.listener.onHidden();
  }
}
