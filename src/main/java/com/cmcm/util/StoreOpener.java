/*
 * Opens this app's store page and, when Google Play is installed, shows a guide overlay after a
 * delay. It aims an explicit intent at the Play Store app, falls back to the web page, and returns
 * whether a launch went through, but returns false when Google Play is not installed.
 */
package com.cmcm.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import com.cmcm.extend.FlashGuideView;

public final class StoreOpener {

  public static boolean openAppStore(final Context context) {
    if (context == null) {
      return false;
    }

    // Ends true when either the store app or the web page was started.
    boolean isOpenWebPage = true;
    String packageName = context.getPackageName();
    String packagePlayUrl = "https://play.google.com/store/apps/details?id=" + packageName;
    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(packagePlayUrl));
    marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // 自带的谷歌商店
    marketIntent.setClassName("com.android.vending", "com.google.android.finsky.activities.MainActivity");
    // setData replaces the https URI given to the constructor, so the store app receives a market
    // details URI for this package.
    marketIntent.setData(Uri.parse("market://details?id=" + packageName));
    // 并不考虑存在多种谷歌商店的情况
    try {
      context.startActivity(marketIntent);
    } catch (Exception e) {
      e.printStackTrace();
      isOpenWebPage = false;
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packagePlayUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        isOpenWebPage = true;
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }

    if (isOpenWebPage) {
      // Google Play 已安装时,延时显示引导浮层
      PackageManager pm = context.getPackageManager();
      PackageInfo packageInfo = null;
      try {
        // A missing Google Play package throws here, so the method returns false even if the web
        // page opened.
        packageInfo = pm.getPackageInfo("com.android.vending", PackageManager.GET_GIDS);
      } catch (Exception e) {
          return false;
      }

      if (packageInfo != null) {
        // The Handler binds to the calling thread's looper; after 1500 ms the overlay is added to
        // the window and message 1 reaches its handler 300 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

          @Override
          public void run() {
            FlashGuideView flashGuideView = new FlashGuideView(context);
            flashGuideView.handler.sendEmptyMessageDelayed(1, 300);
            flashGuideView.windowManager.addView(flashGuideView, flashGuideView.layoutParams);
          }
        }, 1500);

      }
    }

    return isOpenWebPage;
  }
}
