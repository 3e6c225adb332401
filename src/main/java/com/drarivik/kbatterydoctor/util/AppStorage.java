/*
 * Builds the app's folder on external storage, named after the package, and creates it if needed;
 * the path is returned whether or not the directories could be made.
 */
package com.drarivik.kbatterydoctor.util;

import android.os.Environment;

import com.cmcm.flashlight.MoSecurityApplication;

import java.io.File;

public final class AppStorage {
    public static String getAppDir() {
        final String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MoSecurityApplication.getInstance().getPackageName();
        try {
            new File(dir + "/").mkdirs();
            return dir;
        }
        catch (Exception ex) {
            return dir;
        }
    }
}
