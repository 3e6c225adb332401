/*
 * Answers device questions from Build fields and system services: single-model checks, the product
 * model property, screen size in pixels, MIUI detection and a point on a circle.
 */
package com.cmcm.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemProperties;
import android.view.WindowManager;

import com.cmcm.flashlight.MoSecurityApplication;

public final class DeviceUtil {

  /**
   * Lowercased once at class load, so the checks below compare against lowercase literals.
   */
  private static final String model = Build.MODEL.toLowerCase();
  private static final String manufacturer = Build.MANUFACTURER.toLowerCase();

  public static boolean isGtP1000() {
    return model.equalsIgnoreCase("gt-p1000");
  }
  
  public static boolean isZteU985() {
	// Needs manufacturer exactly "zte" and a model containing "zte u985", both after lowercasing.
	return manufacturer.equals("zte") && model.contains("zte u985");
  }
  
  public static boolean isGtS5830i() {
	    return model.equalsIgnoreCase("gt-s5830i");
  }

  /**
   * 获取产品型号
   */
  public static String getProductModel() {
    try {
      return SystemProperties.get("ro.product.model", "unknown");
    } catch (Exception ex) {
    }
    // Reached only when reading the property throws; a missing property gives "unknown" instead.
    return "";
  }

  /**
   * 获取手机屏幕尺寸
   */
  public static Point getScreenSize() {
    WindowManager wm = (WindowManager) MoSecurityApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
    Point p = new Point();
    p.x = wm.getDefaultDisplay().getWidth();
    p.y = wm.getDefaultDisplay().getHeight();
    return p;
  }

  /**
   * 获取手机屏幕宽度
   */
  public static int getScreenWidth() {
    return getScreenSize().x;
  }

  /**
   * 旋转点
   */

  public static Point rotatePoint(double angle, int radius) {
    // angle is in radians; e.g. radius 100 with angle π/2 gives (100, 100), angle 0 gives (0, 0),
    // and the casts truncate toward zero.
    double x = radius - radius * Math.cos(angle);
    double y = radius * Math.sin(angle);

    return new Point((int) x, (int) y);
  }

  /**
   * 判断rom是否小米
   */

  public static boolean isMiui() {
    // Checks five Build fields in turn and stops at the first hit; DISPLAY is compared uppercased
    // and MANUFACTURER ignoring case, while MODEL, DEVICE and PRODUCT match case-sensitively.
    String display = Build.DISPLAY;
    if (display != null && display.toUpperCase().contains("MIUI")) {
      return true;
    }
    display = Build.MODEL;
    if (display != null && display.contains("MI-ONE")) {
      return true;
    }
    display = Build.DEVICE;
    if (display != null && display.contains("mione")) {
      return true;
    }
    display = Build.MANUFACTURER;
    if (display != null && display.equalsIgnoreCase("Xiaomi")) {
      return true;
    }
    display = Build.PRODUCT;
    if (display != null && display.contains("mione")) {
      return true;
    }

    return false;
  }

}
