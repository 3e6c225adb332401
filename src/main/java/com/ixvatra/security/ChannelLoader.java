/*
 * Runnable that fills CrashHandler's static channel from the context and caches the device id; if
 * the channel lookup throws, channel becomes an empty string.
 */
package com.ixvatra.security;

import android.content.Context;

import com.drarivik.kbatterydoctor.util.ChannelUtil;

public final class ChannelLoader
  implements Runnable
{
  final CrashHandler crashHandler;
  final Context context;

  public ChannelLoader(CrashHandler crashHandler, Context context)
  {
    this.crashHandler = crashHandler;
    this.context = context;
  }

  @Override
  public final void run() {
    try {
      CrashHandler.channel = ChannelUtil.getChannel(this.context);
      CrashHandler.initDeviceId();
    } catch (Exception e) {
      CrashHandler.channel = "";
    }
  }
}
