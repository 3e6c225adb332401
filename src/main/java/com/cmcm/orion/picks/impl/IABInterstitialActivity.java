/*
 * Shows an InterstitialAd's view in a full-screen, portrait-locked activity with a close button
 * and an optional seconds countdown. show() parks the ad in a static map under a time-based key
 * and puts only the key in the Intent; onCreate takes it back out. Display is reported once, when
 * the view is attached. dismissAd is called by the close button, the back key, the countdown, a
 * pause after a click and onDestroy, but acts only once. If the ad asks for mute, the music stream
 * is muted while it shows and unmuted on dismissal.
 */
package com.cmcm.orion.picks.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.R;
import com.cmcm.orion.picks.api.InterstitialAd;
import com.cmcm.orion.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class IABInterstitialActivity extends Activity {

    /**
     * Ads waiting for their activity, keyed by the elapsedRealtime millisecond of show(). Entries
     * are weak, so an ad dropped by its owner before onCreate is lost and the activity finishes.
     */
    private static HashMap<Long, WeakReference<InterstitialAd>> pendingAds = new HashMap<Long, WeakReference<InterstitialAd>>();
    InterstitialAd ad;
    TextView countDownView;
    int remainingSeconds;
    private Timer countDownTimer;
    private AudioManager audioManager;
    private boolean muted = false;
    private boolean displayReported;
    private boolean dismissed;

    /**
     * Does nothing for a null context or ad. Two calls in the same millisecond share a key, so the
     * later ad replaces the earlier entry. duration is in seconds; 0 or less shows no countdown.
     */
    public static void show(Context context, InterstitialAd ad, int duration) {
        if (context != null && ad != null) {
            Long key = Long.valueOf(SystemClock.elapsedRealtime());
            synchronized (pendingAds) {
                pendingAds.put(key, new WeakReference<InterstitialAd>(ad));
            }
            Intent i = new Intent(context, IABInterstitialActivity.class);
            // Lets this start from a non-Activity context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("ad_key", key);
            i.putExtra("ad_display_time", duration);
            context.startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FEATURE_NO_TITLE must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_iab_interstitial);
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Long key = null;
        Intent i = getIntent();
        if (i != null) {
            // A missing key extra reads as 0, and a missing time reads as 0, which turns the
            // countdown off.
            key = Long.valueOf(i.getLongExtra("ad_key", 0));
            this.remainingSeconds = i.getIntExtra("ad_display_time", 0);
        }
        synchronized (pendingAds) {
            if (key != null) {
                // remove rather than get, so one activity claims each entry and it does not linger
                // in the static map.
                WeakReference<InterstitialAd> weak = pendingAds.remove(key);
                if (weak != null) {
                    this.ad = weak.get();
                }
            }
        }
        if (this.ad == null) {
            finish();
        } else {
            findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    IABInterstitialActivity.this.dismissAd();
                    IABInterstitialActivity.this.finish();
                }
            });
            RelativeLayout container = (RelativeLayout) findViewById(R.id.ac_container);
            container.removeAllViews();
            View adContainer = this.ad.getAdView();
            if (adContainer != null) {
                try {
                    // A view can have only one parent, and addView throws if the ad view is still
                    // attached elsewhere; any failure here is ignored.
                    ViewGroup parent = (ViewGroup) adContainer.getParent();
                    if (parent != null) {
                        parent.removeAllViews();
                    }
                } catch (Exception e) {
                }
                container.addView(adContainer);
                if (this.remainingSeconds > 0) {
                    this.countDownView = (TextView) findViewById(R.id.seconds_view);
                    // For duration 5 this shows 5s; the timer then counts down 4s to 0s and closes
                    // the activity after about five seconds.
                    this.countDownView.setText(this.remainingSeconds + "s");
                    startCountDown();
                }
                // ADJUST_MUTE is from API 23; earlier versions use setStreamMute. muted tells
                // dismissAd to restore the sound.
                if (!this.displayReported) {
                    this.displayReported = true;
                    notifyListener(4);
                    if (!this.muted && this.ad.isMute()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                        } else {
                            this.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                        }
                        this.muted = true;
                    }
                }
            } else {
                finish();
            }
        }
    }

    /**
     * The null check stops a second timer from starting. Ticks begin after 1 s and repeat every
     * second, and each one posts its work to the UI thread, where remainingSeconds and the views
     * change.
     */
    private synchronized void startCountDown() {
        if (this.remainingSeconds > 0 && this.countDownTimer == null) {
            this.countDownTimer = new Timer("IAB interstitial time count", false);
            this.countDownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public final void run() {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            remainingSeconds = remainingSeconds - 1;
                            if (countDownView != null) {
                                countDownView.setVisibility(View.VISIBLE);
                                countDownView.setText(String.format("%ds", remainingSeconds));
                            }
                            if (remainingSeconds <= 0) {
                                // Reaching zero stops the timer before closing, so no further
                                // ticks are scheduled.
                                cancelTimer();
                                dismissAd();
                                finish();
                            }
                        }
                    });
                }
            }, 1000, 1000);
            if (this.countDownView != null) {
                this.countDownView.setVisibility(View.VISIBLE);
                this.countDownView.setText(String.format("%ds", this.remainingSeconds));
            }
        }
    }

    final synchronized void cancelTimer() {
        if (this.countDownTimer != null) {
            this.countDownTimer.purge();
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
    }

    /**
     * Action 4 maps to onAdDisplayed and 5 to onAdDismissed; other values do nothing. The callback
     * runs in a task given to ThreadUtils.execute, not inline.
     */
    private void notifyListener(final int action) {
        // Taken now, since onDestroy clears the field before the task may run.
        final InterstitialAd shown = this.ad;
        ThreadUtils.execute(new Runnable() {
            @Override
            public final void run() {
                if (shown != null) {
                    InterstitialAd.InterstitialAdListener listener = shown.getListener();
                    if (listener != null) {
                        switch (action) {
                            case 4:
                                listener.onAdDisplayed();
                                return;
                            case 5:
                                listener.onAdDismissed();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; dismissAd then sends the dismissal now rather than waiting
        // for onDestroy.
        super.onBackPressed();
        dismissAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Portrait, applied again on every resume.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once the ad reports a click, the next pause closes the interstitial and reports it
        // dismissed.
        if (this.ad != null && this.ad.isClicked()) {
            dismissAd();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers exits that skipped dismissAd, such as the system finishing the activity; the
        // dismissed flag turns a repeat call into a no-op.
        if (this.ad != null) {
            dismissAd();
            this.ad.onDestroy();
            this.ad = null;
        }
    }

    /**
     * Runs at most once, whichever path closes the ad first, and restores the volume it muted.
     */
    final void dismissAd() {
        if (!this.dismissed) {
            this.dismissed = true;
            notifyListener(5);
            // Unmutes only when this activity did the muting, so a stream muted beforehand is left
            // alone.
            if (this.muted) {
                this.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                } else {
                    this.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                }
                this.muted = false;
            }
        }
    }
}
