/*
 * Keeps a home-screen widget button in step with the shared flashlight controller. The click
 * intent built by buildRemoteViews comes back to onReceive, which switches the light between off
 * and always-on, adjusts the service reference count, reports the tap and redraws. onUpdate and
 * onEnabled register a controller callback under the widget source, so state changes made
 * elsewhere redraw the button too; onDisabled removes that callback.
 */
package com.cmcm.extend;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.cmcm.flashlight.FlashlightService;
import com.cmcm.flashlight.MainActivity;
import com.cmcm.flashlight.R;
import com.cmcm.flashlight.onetap.OneTapActivity;
import com.cmcm.util.FlashlightController;

/**
 * Home-screen widget. A click broadcast toggles the light through the shared controller, or opens
 * MainActivity when isFlashAvailable() is false.
 */
public class LightWidget extends AppWidgetProvider {
    
	protected Context context;
	private final String tag = "LightWidget";
	/**
	 * One key serves both as the source given to setLightStatus and as the key of this widget's
	 * callback in the controller map.
	 */
	private FlashlightController.FromType source = FlashlightController.FromType.FROM_TYPE_WIDGET;
	/**
	 * Fetched lazily in every entry point, because any of them may be the first call on this
	 * instance.
	 */
	private FlashlightController lightManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass dispatches the standard widget broadcasts to onUpdate, onEnabled and the
		// other callbacks; only the custom click action is handled below.
		super.onReceive(context, intent);
		this.context = context;
		String action = intent.getAction();
		if ("com.cmcm.extend.LightWidget.ACTION_LIGHT_CLICKED".equals(action)) {
			if (lightManager == null) {
				lightManager = FlashlightController.getInstance(context);
			}
			Log.d(tag, "onReceive:" + action + ":::" + (lightManager.getLightState() != FlashlightController.LightState.LIGHT_STATE_OFF));
			if (lightManager.isFlashAvailable()) {
				if (lightManager.getLightState() == FlashlightController.LightState.LIGHT_STATE_OFF) {
					// addRef comes before switching on and releaseRef after switching off, so each
					// on is matched by one release; the report value is 1 for on and 2 for off.
					FlashlightService.addRef();
					lightManager.setLightStatus(FlashlightController.LightState.LIGHT_STATE_ON_ALWAY, source, null);
					OneTapActivity.reportTap("cmfl_widget_cl", 1);
				} else {
					lightManager.setLightStatus(FlashlightController.LightState.LIGHT_STATE_OFF, source, null);
					FlashlightService.releaseRef();
					OneTapActivity.reportTap("cmfl_widget_cl", 2);
				}
				// Returns after the redraw, so MainActivity opens only when no flash is available.
				buildRemoteViews(context);
				return;
			}
			MainActivity.launch();
		}
	}
	/**
	 * Lets the controller redraw the widget with whatever context it passes to onApply.
	 */
	private FlashlightController.ContextCallback listener = new FlashlightController.ContextCallback() {
		@Override
		public final void onApply(Context context) {
			buildRemoteViews(context);
		}
	};

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.d(tag, "onUpdate");
		if (lightManager == null) {
			lightManager = FlashlightController.getInstance(context);
		}
		lightManager.addCallback(source, listener);
		buildRemoteViews(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.d(tag, "onEnabled");
		if (lightManager == null) {
			lightManager = FlashlightController.getInstance(context);
		}
		lightManager.addCallback(source, listener);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.d(tag, "onDisabled");
		if (lightManager == null) {
			lightManager = FlashlightController.getInstance(context);
		}
		// The callback is removed straight from the controller map, and the controller's callback is
		// cleared whichever source set it.
		if (lightManager.callbacks.containsKey(source)) {
			lightManager.callbacks.remove(source);
		}
		lightManager.callback = null;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.d(tag, "onDeleted");
	}

	private void buildRemoteViews(Context context) {
		// Any state other than LIGHT_STATE_OFF, such as always-on, shows the lit image.
		boolean isOn = lightManager.getLightState() != FlashlightController.LightState.LIGHT_STATE_OFF;
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.light_widget); // get Light Widget remoteviews
		rv.setImageViewResource(R.id.btn_widget_light,
				isOn ? R.drawable.widget_light_on
						: R.drawable.widget_light_off);
		// bind onClick behavior: a full update replaces the widget's views, so each one carries
		// the click handler.
		Intent clickIntent = new Intent();
		// The explicit class sends the click broadcast back to this provider's onReceive.
		clickIntent.setClass(context, LightWidget.class);
		clickIntent.setAction("com.cmcm.extend.LightWidget.ACTION_LIGHT_CLICKED");
		clickIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		// Request code 0 and flags 0 with an identical intent, so repeated updates reuse one
		// PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				clickIntent, 0);
		// The click area is the battery_widget_big_bg view, not only the light image.
		rv.setOnClickPendingIntent(R.id.battery_widget_big_bg,
				pendingIntent);
		AppWidgetManager widgetManager = AppWidgetManager
				.getInstance(context);
		// Updates by component name rather than by widget ids, so every placed copy of this widget
		// gets the same views.
		widgetManager.updateAppWidget(new ComponentName(context
				.getPackageName(), LightWidget.class.getName()), rv);
	}
}
