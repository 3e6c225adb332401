/*
 * Shows a transparent activity that stays on screen until the device reports the user is present
 * (after an unlock), then closes itself. launch starts it from any context. onCreate registers a
 * receiver for ACTION_USER_PRESENT, and that receiver unregisters itself and finishes the
 * activity. If the activity is destroyed before the unlock, onDestroy unregisters the receiver
 * instead. Both paths null the shared userPresentReceiver field after unregistering, so the second
 * path skips the call.
 */
package com.cmcm.orion.utils.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Transparent activity that finishes itself once the user unlocks the device.
 */
public class PicksTransparentActivity extends Activity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, PicksTransparentActivity.class);
        // Starting an activity from a non-activity context, such as an application or service,
        // needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private UserPresentReceiver userPresentReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps a recreated onCreate from registering a second receiver while one
        // is still held.
        if (userPresentReceiver == null) {
            userPresentReceiver = new UserPresentReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(userPresentReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Closed before the unlock: the receiver goes with the screen.
        if (userPresentReceiver != null) {
            unregisterReceiver(userPresentReceiver);
            userPresentReceiver = null;
        }
        super.onDestroy();
    }

    final class UserPresentReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                try {
                    // Clearing the field here stops onDestroy, which follows finish, from
                    // unregistering the same receiver again.
                    if (userPresentReceiver != null) {
                        context.unregisterReceiver(userPresentReceiver);
                        userPresentReceiver = null;
                    }
                    // Any exception from unregistering or finishing is swallowed, so a failed
                    // unregister also skips finish.
                    finish();
                } catch (Exception e) {
                }
            }
        }
    }
}
