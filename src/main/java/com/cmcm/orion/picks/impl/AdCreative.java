/*
 * Fetches a VAST XML document for a position id and parses it in one pass into video files,
 * companion images, a click-through URL and tracking URLs for each event. load returns null
 * instead of throwing when the fetch yields nothing or parsing fails. After construction, videoFor
 * picks one video by screen width, and both getVideoSize and getVideoUrl go through it.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import com.cmcm.orion.picks.data.model.AdInfo;
import com.cmcm.orion.picks.internal.loader.ConfigManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A VAST video creative: its video files, its images, its landing page and the URLs that track
 * each event.
 */
public final class AdCreative {
    public final AdInfo adInfo;
    public boolean shown;
    /** The companion images, each with its size. */
    public final List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
    /**
     * Holds the first StaticResource URL in the document even when later companions add more; it
     * stays null when there is none.
     */
    public String imageUrl;
    final List<MediaFile> videoFiles = new ArrayList<MediaFile>();
    String clickThrough;
    /** Tracking URLs by VAST event name ("impression", "error", "start", "firstQuartile" …). */
    final Map<String, List<String>> trackingUrls = new HashMap<String, List<String>>();

    public static final class MediaFile {
        public final int width;
        public final int height;
        public final List<String> urls = new ArrayList<String>();

        MediaFile(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static final class AdSize {
        public final int width;
        public final int height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    AdCreative(AdInfo adInfo, String vast) throws Exception {
        this.adInfo = adInfo;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(vast));
        // media is whichever MediaFile or Companion was opened last; StaticResource text is added
        // to it and is skipped before the first such tag.
        MediaFile media = null;
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if ("MediaFile".equals(tag) || "Companion".equals(tag)) {
                // width and height must be present integer attributes; a missing or non-numeric
                // one throws, and load turns that into null.
                media = new MediaFile(Integer.parseInt(parser.getAttributeValue(null, "width")),
                        Integer.parseInt(parser.getAttributeValue(null, "height")));
                ("MediaFile".equals(tag) ? videoFiles : mediaFiles).add(media);
                if ("MediaFile".equals(tag)) {
                    // Only a MediaFile takes its own text as a URL here; a Companion gets its URL
                    // from its StaticResource child.
                    media.urls.add(parser.nextText().trim());
                }
            } else if ("StaticResource".equals(tag) && media != null) {
                media.urls.add(parser.nextText().trim());
                imageUrl = imageUrl == null ? media.urls.get(0) : imageUrl;
            } else if ("ClickThrough".equals(tag)) {
                clickThrough = parser.nextText().trim();
            } else if ("Tracking".equals(tag) || "Impression".equals(tag) || "Error".equals(tag) || "ClickTracking".equals(tag)) {
                // Tracking tags are keyed by their event attribute and the others by their
                // lowercased tag name, so ClickTracking becomes clicktracking. Repeated events
                // append to one list.
                String event = "Tracking".equals(tag) ? parser.getAttributeValue(null, "event") : tag.toLowerCase();
                if (!trackingUrls.containsKey(event)) {
                    trackingUrls.put(event, new ArrayList<String>());
                }
                trackingUrls.get(event).add(parser.nextText().trim());
            }
        }
        // A creative with no MediaFile is rejected, so a document with only companions loads as
        // null.
        if (videoFiles.isEmpty()) {
            throw new IllegalArgumentException("no video in the creative");
        }
    }

    /** Asks the ad server for the posId's VAST creative; null when there is none. */
    public static AdCreative load(AdInfo adInfo) {
        String vast = ConfigManager.get(ConfigManager.serverUrl("vast?posid=" + Uri.encode(adInfo.posId)));
        try {
            return vast == null ? null : new AdCreative(adInfo, vast);
        } catch (Exception noCreative) {
            return null;
        }
    }

    /** The widest video file that fits the screen's width, or the narrowest when none fits. */
    private MediaFile videoFor(Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        MediaFile widestFitting = null;
        MediaFile narrowest = null;
        for (MediaFile file : videoFiles) {
            // Example: with a 1080-pixel screen and files 640, 1280 and 1920 wide, 640 is the
            // widest that fits. On a 480-pixel screen none fits, and 640 is used as the narrowest.
            // Ties keep the earlier file.
            if (file.width <= screenWidth && (widestFitting == null || file.width > widestFitting.width)) {
                widestFitting = file;
            }
            if (narrowest == null || file.width < narrowest.width) {
                narrowest = file;
            }
        }
        return widestFitting != null ? widestFitting : narrowest;
    }

    public AdSize getVideoSize(Context context) {
        MediaFile video = videoFor(context);
        return new AdSize(video.width, video.height);
    }

    public String getVideoUrl(Context context) {
        // Every video file got its own text as its first URL during parsing, so index 0 always
        // exists.
        return videoFor(context).urls.get(0);
    }
}
