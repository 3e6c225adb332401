/*
 * Classifies throwables for CrashHandler: isKnownFatal picks crashes that get logcat output
 * attached, and isTimeoutError picks the timeout case that gets every thread's stack attached
 * instead.
 */
package com.ixvatra.security;

import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.Build;
import android.text.TextUtils;

import java.util.concurrent.TimeoutException;

public final class CrashFilter
{
  private static boolean initialized;
  private static long lastTime;

  public static boolean isKnownFatal(Throwable throwable)
  {
    if (throwable == null) {
      return false;
    }
    if ((throwable instanceof OutOfMemoryError))
      return true;
    if ((throwable instanceof SQLiteDatabaseCorruptException))
    {
      return true;
    }
    // Both phrases must appear in the message; either one alone does not match.
    if (((throwable instanceof SecurityException)) && (throwable.getMessage() != null) && (throwable.getMessage().contains("Not allowed to start service Intent")) && (throwable.getMessage().contains("Service process is bad")))
    {
      return true;
    }
    // This check applies to any throwable type, matching on message text alone.
    return (throwable.getMessage() != null) && (throwable.getMessage().contains("Couldn't expand RemoteViews for"));
  }

  public static boolean isTimeoutError(Throwable throwable)
  {
    // Requires API 17 or higher and a non-empty message containing the phrase; a null throwable
    // fails the instanceof test and returns false.
    return ((throwable instanceof TimeoutException)) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && (!TextUtils.isEmpty(throwable.getMessage())) && (throwable.getMessage().contains("timed out after 10 seconds"));
  }
}
