/*
 * Constants fixed when the class loads. batteryCapacity is 3500 on screens over 6 inches and 1500
 * otherwise, so MoSecurityApplication must already have an instance when this class is first
 * touched.
 */
package com.drarivik.kbatterydoctor.util;

import android.os.Environment;

import com.cmcm.flashlight.MoSecurityApplication;

public final class Constants {
    public final static float batteryCapacity = (AppInfo.isLargeScreen(MoSecurityApplication.getInstance())) ? 3500.0F : 1500.0F;
    
    public static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath()+"/kbatterydoctor/";

    public final static String crashProductId = Integer.toString(10);
}
