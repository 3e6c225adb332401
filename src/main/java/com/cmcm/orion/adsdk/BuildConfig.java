package com.cmcm.orion.adsdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean IS_CN_VERSION = false;
    public static final boolean IS_OPEN_QL = true;
    public static final String APPLICATION_ID = "com.cmcm.orion.adsdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "world_flashlight";
    public static final String VERSION_NAME = "3.3.0";
    public static final int VERSION_CODE = 301001;
}
