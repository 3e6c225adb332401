/*
 * Stand-in for an outside library under shrunk names, which ChannelUtil calls with a channel that
 * is not numeric. The library is not to be had: this stand-in only logs the call.
 */
package com.google.a.a.a;

import android.content.Context;
import android.util.Log;

public final class a {
    public static void a(String channel, Context context) {
        Log.i("channel", "non-numeric channel: " + channel);
    }
}
