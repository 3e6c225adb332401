/*
 * Decides whether Google Play services are present by querying PackageManager. The Play Store
 * package must be installed, and the services framework package must exist and carry the system
 * flag. Each lookup returns false or null instead of throwing when the context is null or a
 * package is missing.
 */
package com.cmcm.dmc.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 检查 Google Play 服务是否可用。
 */
public final class PlayStoreChecker {

    /**
     * 获取包信息
     *
     * @param context     上下文
     * @param packageName 需要获取的包
     * @return 包信息
     */
    private static PackageInfo findPackageInfo(Context context, String packageName) {
        if (context == null) {
            return null;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException for a missing package, which lands in
            // the catch and yields null.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return packageInfo;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * 判断包是否安装
     *
     * @param context     上下文
     * @param packageName 需要判断的包
     * @return true - 安装 ，false -未安装
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_GIDS only changes which fields get filled in; reaching the next line is what
            // shows the package exists.
            packageManager.getPackageInfo(packageName, PackageManager.GET_GIDS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 判断Google服务是否启用<br>
     * 条件:<br>
     * 1.必须安装com.android.vending<br>
     * 2.com.google.android.gsf必须存在<br>
     * 3.com.google.android.gsf必须为系统app<br>
     *
     * @param context 上下文
     * @return true-安装了Google服务，false-未安装Google服务
     */
    public static boolean isGooglePlayInstalled(Context context) {
        if (!isPackageInstalled(context, "com.android.vending")) {
            return false;
        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = findPackageInfo(context, "com.google.android.gsf");
        } catch (Exception e) {
            //无法找到
        }
        // FLAG_SYSTEM is bit 0, so the masked value is 1 exactly when the flag is set; a missing
        // package or absent applicationInfo gives false.
        return packageInfo != null && packageInfo.applicationInfo != null
                && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;

    }
}
