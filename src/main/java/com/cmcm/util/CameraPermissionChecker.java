package com.cmcm.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class CameraPermissionChecker {
    CameraPermissionChecker() {
    }

    public static boolean hasCameraPermission(Context context) {
        // The check covers both the calling process and this app.
        return context.checkCallingOrSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }
}
