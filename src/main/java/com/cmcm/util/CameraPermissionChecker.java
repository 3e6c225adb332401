package com.cmcm.util;

import android.content.Context;

public final class CameraPermissionChecker {
    CameraPermissionChecker() {
    }

    public static boolean hasCameraPermission(Context context) {
        // 0 is PackageManager.PERMISSION_GRANTED. The check covers both the calling process and
        // this app.
        return context.checkCallingOrSelfPermission("android.permission.CAMERA") == 0;
    }
}
