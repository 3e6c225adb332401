/*
 * Tracks one showing of a video creative. The player screens read and write its public state
 * fields, and each playback event becomes GET requests to the URLs the creative lists under that
 * event's VAST name, run on the background thread. Progress events from START to COMPLETE fire at
 * most once per tracker, while the others fire every time. showFullScreen hands this tracker to
 * FullScreenVideoActivity through a static field before starting the activity.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.content.Intent;

import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.InternalAdError;
import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.picks.internal.loader.ConfigManager;
import com.cmcm.orion.picks.webview.PicksBrowser;
import com.cmcm.orion.utils.BackgroundExecutor;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * One showing of a video creative: the player's state, and the tracking of its events to the URLs
 * the creative carries.
 */
public class AdTracker {
    public enum TrackingEvent {
        CREATE_VIEW("creativeView"), FULL_SCREEN("fullscreen"), START("start"), FIRSTQUARTILE("firstQuartile"),
        MIDPOINT("midpoint"), THIRDQUARTILE("thirdQuartile"), COMPLETE("complete"), PAUSE("pause"),
        RESUME("resume"), MUTE("mute"), UNMUTE("unmute"), CLICK_TRACKING("clicktracking");

        final String vastName;

        TrackingEvent(String vastName) {
            this.vastName = vastName;
        }

        /** Progress events are sent once per showing; the others each time they happen. */
        boolean once() {
            // Relies on declaration order: START, FIRSTQUARTILE, MIDPOINT, THIRDQUARTILE and
            // COMPLETE lie in this range, so reordering the constants changes which events repeat.
            return compareTo(START) >= 0 && compareTo(COMPLETE) <= 0;
        }
    }

    public final AdCreative creative;
    public boolean showing;
    public boolean paused;
    public boolean pauseTracked;
    public boolean muted;
    public boolean closedByUser;
    public int playPosition;
    public AdCreative.MediaFile selectedMediaFile;
    /**
     * Holds the once-only events already sent. It is guarded by this tracker's lock, which
     * isCompleted also takes.
     */
    private final Set<TrackingEvent> tracked = EnumSet.noneOf(TrackingEvent.class);

    public AdTracker(AdCreative creative) {
        this.creative = creative;
    }

    /** Plays the creative in FullScreenVideoActivity. */
    public void showFullScreen(Context context) {
        // The activity and its listeners read the tracker from this static field, so it must be
        // set before the activity starts.
        FullScreenVideoActivity.sAdManager = this;
        context.startActivity(new Intent(context, FullScreenVideoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public synchronized void track(TrackingEvent event, int duration, int position) {
        // EnumSet.add returns false for an event already present, so a second START or COMPLETE is
        // dropped. Duration and position are not used here.
        if (event.once() && !tracked.add(event)) {
            return;
        }
        send(creative, event.vastName);
    }

    public void trackShow(int duration) {
        send(creative, "impression");
        OrionSdk.doVideoReport(Const.Event.IMPRESSION, creative.adInfo.posId, Const.KEY_VAST_VIDEO, duration, null, null);
    }

    public synchronized boolean isCompleted() {
        return tracked.contains(TrackingEvent.COMPLETE);
    }

    /** Opens the creative's landing page. */
    public void handleClick(Context context) {
        PicksBrowser.open(context, creative.clickThrough);
    }

    public static void reportError(AdCreative creative) {
        send(creative, "error");
        OrionSdk.doVideoReport(Const.Event.MEDIA_PLAYBACK_ERROR, creative.adInfo.posId, Const.KEY_VAST_VIDEO, 0,
                new InternalAdError(405, "the video could not be played"), null);
    }

    private static void send(AdCreative creative, String vastEvent) {
        // When no URLs are listed under the event name, nothing is sent. The list is captured for
        // the background task.
        final List<String> urls = creative.trackingUrls.get(vastEvent);
        if (urls == null) {
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    ConfigManager.get(UrlUtils.resolve(url));
                }
            }
        });
    }
}
