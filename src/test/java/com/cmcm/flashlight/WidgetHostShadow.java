/*
 * Robolectric shadow for AppWidgetManager that turns a provider-wide update into an update of
 * every widget id returned for that provider, so tests can read the views of each widget.
 */
package com.cmcm.flashlight;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Test helper: a home screen that applies updates sent for a whole provider to its widgets. */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
