/*
 * Fans screen-off and screen-on broadcasts out to a static list of ad-load callbacks. register and
 * unregister add and remove callbacks under one shared lock and ignore null.
 * registerScreenReceiver attaches a single shared receiver instance for both actions to the given
 * context. onReceive copies the list under the lock, then calls onScreenOff or onScreenOn on each
 * entry outside it, and ignores every other action.
 */
package com.cmcm.orion.utils.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cmcm.orion.picks.impl.AdLoader;

import java.util.ArrayList;
import java.util.List;

public class ReceiverUtils extends BroadcastReceiver {
	
	private static ReceiverUtils instance = null;
	
	/**
	 * Duplicates are allowed: registering a callback twice makes it fire twice, and each
	 * unregister removes one occurrence.
	 */
	public static List<AdLoader.AdLoadCallback> receivers = new ArrayList<AdLoader.AdLoadCallback>();

	private static final Object lock = new Object();

	public static void register(AdLoader.AdLoadCallback callback) {
		synchronized (lock) {
			if (callback != null)
				receivers.add(callback);
		}
	}

	public static void unregister(AdLoader.AdLoadCallback callback) {
		synchronized (lock) {
			if (callback != null)
				receivers.remove(callback);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A copy, so callbacks added or removed meanwhile do not break the loops below.
		List<AdLoader.AdLoadCallback> callbacks;
		synchronized (lock) {
			callbacks = new ArrayList<AdLoader.AdLoadCallback>(receivers);
		}
		if(Intent.ACTION_SCREEN_OFF.equals(action)) {
			for (AdLoader.AdLoadCallback callback : callbacks) {
				callback.onScreenOff();
			}
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			for (AdLoader.AdLoadCallback callback : callbacks) {
				callback.onScreenOn();
			}
		}
	}
	
	public static void registerScreenReceiver(Context context) {
		if (context != null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			// One lazily created instance is shared by every context, and each call registers it
			// again with the context it is given.
			if (instance == null) {
				instance = new ReceiverUtils();
			}
			context.registerReceiver(instance, intentFilter);
		}
	}
	
}
