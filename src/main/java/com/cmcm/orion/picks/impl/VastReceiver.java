/*
 * Maps screen-off, user-present, screen-on, volume-change and close-system-dialogs broadcasts to
 * AdLoader.AdLoadCallback methods. register() creates the single static instance and registers it
 * on the application context. Listeners join and leave through addListener and removeListener, and
 * unregister() takes the receiver down only once the list is empty. A static userPresent flag
 * makes an unlock reported once per screen-off.
 */
package com.cmcm.orion.picks.impl;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One app-wide receiver for screen, volume and system-dialog broadcasts, passed on to weakly held
 * callbacks.
 */
public class VastReceiver extends BroadcastReceiver {
    private static VastReceiver instance = null;
    private static boolean userPresent = false;
    /**
     * Cleared weak entries stay in the list: onReceive skips them, but they still count in
     * unregister's size check.
     */
    private static final List<WeakReference<AdLoader.AdLoadCallback>> receivers = new ArrayList<WeakReference<AdLoader.AdLoadCallback>>();

    public static void addListener(AdLoader.AdLoadCallback listener) {
        if (listener != null) {
            receivers.add(new WeakReference<AdLoader.AdLoadCallback>(listener));
        }
    }

    /**
     * Removes only the first entry holding that listener, compared by identity, so a listener
     * added twice needs two calls.
     */
    public static void removeListener(AdLoader.AdLoadCallback listener) {
        Iterator<WeakReference<AdLoader.AdLoadCallback>> it = receivers.iterator();
        while (it.hasNext()) {
            if (it.next().get() == listener) {
                it.remove();
                return;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once per broadcast, so every listener hears the same unlock.
        boolean wasPresent = userPresent;
        for (WeakReference<AdLoader.AdLoadCallback> ref : receivers) {
            if (ref != null) {
                AdLoader.AdLoadCallback r = ref.get();
                if (r != null) {
                    String action = intent.getAction();
                    // userPresent is static. SCREEN_OFF resets it so the next unlock is reported
                    // again, and a USER_PRESENT repeated in a later broadcast is ignored.
                    if ("android.intent.action.SCREEN_OFF".equals(action)) {
                        userPresent = false;
                        r.onScreenOff();
                        r.onPauseRequested();
                    } else if ("android.intent.action.USER_PRESENT".equals(action)) {
                        if (!wasPresent) {
                            userPresent = true;
                            r.onUserPresent();
                        }
                    } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                        r.onVolumeChanged();
                    } else if (!"android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(action)) {
                        // Reached by SCREEN_ON and any unmatched action; only SCREEN_ON with no
                        // presence reported yet goes on to the keyguard check.
                        if (!"android.intent.action.SCREEN_ON".equals(action)) {
                            continue;
                        } else if (wasPresent) {
                            continue;
                        } else {
                            KeyguardManager manager;
                            boolean locked;
                            if (context != null) {
                                manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                            } else {
                                manager = null;
                            }
                            if (manager == null) {
                                // Without a KeyguardManager, or before Jelly Bean where
                                // isKeyguardLocked is not called, the device counts as locked and
                                // SCREEN_ON reports nothing.
                                locked = true;
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                locked = manager.isKeyguardLocked();
                            } else {
                                locked = true;
                            }
                            // A screen turned on with the keyguard already unlocked counts as the
                            // user being present, just as USER_PRESENT does.
                            if (!locked) {
                                userPresent = true;
                                r.onUserPresent();
                            }
                        }
                    } else {
                        // Only CLOSE_SYSTEM_DIALOGS reaches here, and the whole intent is passed
                        // on.
                        r.onSystemIntent(intent);
                    }
                }
            }
        }
    }

    public static void register(Context context) {
        // Registered on the application context, so it outlives the caller; a call while an
        // instance exists does nothing.
        if (context != null && instance == null) {
            instance = new VastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.USER_PRESENT");
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            context.getApplicationContext().registerReceiver(instance, filter);
        }
    }

    public static void unregister(Context context) {
        // A null context, no instance or any entry still in the list leaves the receiver
        // registered.
        if (context != null && instance != null && receivers.size() == 0) {
            context.getApplicationContext().unregisterReceiver(instance);
            instance = null;
        }
    }
}
