/*
 * Lazily starts one shared HandlerThread and hands out a Handler on its looper; post runs work
 * there, and postDelayed waits there before posting the task back to the caller's thread.
 */
package com.cmcm.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 *
 * 后台线程
 *
 */
public class BackgroundThread extends HandlerThread {
  private static BackgroundThread instance;
  private static Handler handler;

  public BackgroundThread() {
    super("BackgroundThread", 0);
  }

  private static void ensureStarted() {
    if (instance == null) {
      instance = new BackgroundThread();
      instance.start();
      // getLooper blocks until the started thread has prepared its looper, so the handler is built
      // on a ready looper.
      handler = new Handler(instance.getLooper());
    }
  }

  public static Handler getHandler() {
    synchronized (BackgroundThread.class) {
      ensureStarted();
      return handler;
    }
  }

  public static void post(Runnable runnable) {
    synchronized (BackgroundThread.class) {
      ensureStarted();
      handler.post(runnable);
    }
  }

  public static void postDelayed(Runnable runnable, long time) {
    Handler handler = getHandler();
    handler.postDelayed(new DelayedRunnable(runnable), time);
  }
}
