/*
 * Holds constants shared by the SDK: two URLs, bitmask category values, numeric show-type codes,
 * open-action bit flags, string keys, and the Event enum that OrionSdk's report methods pass to
 * the ReportProxy to label each report. Every scalar field except CM_AD_DETAIL_URL is static final
 * with a constant initializer, so Java inlines its value into calling code at compile time, and
 * changing one means recompiling the code that uses it.
 */
package com.cmcm.orion.adsdk;

public final class Const {
    /**
     * Points at the loopback host, so any request built from it goes to the device itself.
     */
    public static final String BASE_URL = "http://127.0.0.1/";
    /**
     * The only non-final field here: it is not a compile-time constant, so it can be reassigned at
     * run time and readers see the current value rather than an inlined copy.
     */
    public static String CM_AD_DETAIL_URL = "http://ads.example/";
    /**
     * Equals the bitwise OR of the four S_* values below, 1 | 2 | 4 | 8 = 15, so (S_ALL & S_CPT)
     * != 0 and the same test holds for each category.
     */
    public static final int S_ALL = 15;
    /**
     * Each S_* value is a distinct single bit, so several categories can be combined in one int
     * and tested separately with &.
     */
    public static final int S_CPM = 1;
    public static final int S_CPT = 2;
    public static final int S_OTHER = 8;
    public static final int S_TOUTIAO = 4;
    /**
     * Every show-type code in this class, APP_SHOW_TYPE_* included, has a distinct value, so a
     * code maps to exactly one constant; a new code keeps that only if its number is unused.
     */
    public static final int SHOW_TYPE_AD_MPA = 70008;
    public static final int SHOW_TYPE_APP_LOCKER = 50018;
    public static final int SHOW_TYPE_BANNER_300_250 = 70009;
    public static final int SHOW_TYPE_BANNER_320_480 = 70010;
    public static final int SHOW_TYPE_BANNER_320_50 = 70007;
    public static final int SHOW_TYPE_BANNER_600_314 = 70005;
    public static final int SHOW_TYPE_BANNER_640_960 = 70006;
    public static final int SHOW_TYPE_BANNER_RATIO_10_16 = 60012;
    public static final int SHOW_TYPE_BANNER_RATIO_1_1 = 60015;
    public static final int SHOW_TYPE_BANNER_RATIO_2_3 = 60013;
    public static final int SHOW_TYPE_BANNER_RATIO_3_4 = 60014;
    public static final int SHOW_TYPE_BANNER_RATIO_6_1 = 60016;
    public static final int SHOW_TYPE_BANNER_RATIO_9_16 = 60011;
    public static final int SHOW_TYPE_HAVE_PIC_BIG_CARD = 50000;
    public static final int SHOW_TYPE_NEWS_SMALL_PIC = 70003;
    public static final int SHOW_TYPE_NEWS_THREE_PIC = 70002;
    public static final int SHOW_TYPE_NO_PIC_SMALL_CARD = 50001;
    public static final int SHOW_TYPE_QRCMD_NOTIFICATION_CARD = 1090;
    public static final int SHOW_TYPE_VAST = 50006;
    public static final int SHOW_TYPE_VAST_INCENTIVE = 50007;
    public static final int SHOW_TYPE_VAST_INTERSTITIAL = 50004;
    /**
     * Log tag string; it is separate from the VERSION and URL values.
     */
    public static final String TAG = "ORIONADSDK";
    public static final int UTC_TIME_KEY = 2;
    /**
     * Independent of BuildConfig.VERSION_NAME ("3.3.0"); changing one does not change the other.
     */
    public static final String VERSION = "4.3.3";
    /**
     * MT_TYPE_* values are distinct powers of two (2^3, 2^6, 2^8, 2^9), so they can be OR-ed into
     * one mask: 8 | 512 = 520 holds MT_TYPE_OPEN_DOWNLOAD and MT_TYPE_OPEN_DEEPLINK, and each
     * stays testable with &.
     */
    public static final int MT_TYPE_OPEN_DOWNLOAD = 8;
    public static final int MT_TYPE_OPEN_INTERNAL = 64;
    public static final int MT_TYPE_OPEN_BROWSER = 256;
    public static final int MT_TYPE_OPEN_DEEPLINK = 512;
    /**
     * IAB_TYPE_* values are 1 and 2, a separate numbering from the show-type codes.
     */
    public static final int IAB_TYPE_BANNER = 1;
    public static final int IAB_TYPE_INTERSTITIAL = 2;
    /**
     * TYPE_* numbers (1, 3, 4, 5) are not single bits, so unlike S_* they cannot be OR-ed
     * together: 1 | 4 = 5 would read as TYPE_CPM_NUM_AD.
     */
    public static final int TYPE_CPT_AD = 1;
    public static final int TYPE_TOUTIAO_NUM_AD = 3;
    public static final int TYPE_CPM_NUM_AD = 5;
    public static final int TYPE_OTHER_AD = 4;
    /**
     * String keys, separate from the numeric codes above.
     */
    public static final String KEY_VAST_VIDEO = "vav";
    public static final String KEY_BRAND = "brand";
    public static final String KEY_CM = "cm";
    /**
     * VEXT_* values 1, 2000 and 3000 are distinct ints with gaps between them.
     */
    public static final int VEXT_GIF = 1;
    public static final int VEXT_COMMON_VIDEO = 2000;
    public static final int VEXT_INCENTIVE_VIDEO = 3000;
    /**
     * APP_SHOW_TYPE_* codes share the numbering of SHOW_TYPE_* above, and none of them repeats a
     * SHOW_TYPE_* value.
     */
    public static final int APP_SHOW_TYPE_BRAND_SPLASH_IMAGE = 4009;
    public static final int APP_SHOW_TYPE_BRAND_FEED_ITEM_IMAGE = 4010;
    public static final int APP_SHOW_TYPE_BRAND_SPLASH_IMAGE_VIDEO = 4011;
    public static final int APP_SHOW_TYPE_BRAND_SPLASH_VIDEO = 50012;
    public static final int APP_SHOW_TYPE_BRAND_FEED_ITEM_VIDEO = 50013;
    public static final int APP_SHOW_TYPE_BRAND_PG_IMAGE_BIG_CARD = 50014;
    public static final int APP_SHOW_TYPE_GIFTBOX = 1070;
    public static final int APP_SHOW_TYPE_SPLASH_HALF_SCREEN = 60004;
    public static final int APP_SHOW_TYPE_SPLASH_FULL_SCREEN = 60005;

    /**
     * All eleven SHOW_TYPE_BANNER_* values, in a different order from their declarations.
     */
    public static final int[] BANNER_ARRAY = {SHOW_TYPE_BANNER_300_250, SHOW_TYPE_BANNER_600_314,
            SHOW_TYPE_BANNER_640_960, SHOW_TYPE_BANNER_320_50, SHOW_TYPE_BANNER_320_480,
            SHOW_TYPE_BANNER_RATIO_9_16, SHOW_TYPE_BANNER_RATIO_10_16, SHOW_TYPE_BANNER_RATIO_2_3,
            SHOW_TYPE_BANNER_RATIO_3_4, SHOW_TYPE_BANNER_RATIO_1_1, SHOW_TYPE_BANNER_RATIO_6_1};

    /**
     * Passed as the first argument of OrionSdk's do*Report methods and forwarded unchanged to the
     * ReportProxy. The constants carry no fields, so each is identified only by its name and
     * ordinal; inserting one mid-list shifts the ordinals of all later constants, while appending
     * after BANNER_WEB_VIEW_PREPARED leaves existing ordinals unchanged.
     */
    public enum Event {
        DEFAULT,
        NO_LOAD,
        LOAD,
        LOADED,
        LOADFAIL,
        DATA_ERROR,
        GET_VIEW,
        SHOW,
        SHOW_FAIL,
        SHOW_SUCCESS,
        PARSE_START,
        PARSE_SUCCESS,
        PARSE_FAIL,
        LOAD_KB,
        REPORT_SHOW,
        REPORT_CLICK,
        DATA_LOADED,
        STATIC_IMAGE_LOADED,
        GIF_IMAGE_LOADED,
        DATA_STATIC_IMAGE_LOADED,
        DATA_GIF_IMAGE_LOADED,
        IMPRESSION,
        END_IMPRESSION,
        CLICKVIEW,
        CLICKSKIP,
        TIPS_IMPRESSION,
        TIPS_CLICK,
        MEDIA_PLAYBACK_ERROR,
        BS_LOAD,
        BS_LOAD_SUCCESS,
        BS_LOAD_FAIL,
        BS_PRELOAD,
        BS_PRELOAD_SUCCESS,
        BS_PRELOAD_FAIL,
        BS_IMAGE_DOWNLOAD_SUCCESS,
        BS_IMAGE_DOWNLOAD_FAIL,
        BS_VIDEO_DOWNLOAD_SUCCESS,
        BS_VIDEO_DOWNLOAD_FAIL,
        BS_IMPRESSION,
        BS_LEARN_MORE,
        BS_REPLAY,
        BS_SKIP,
        BS_FINISHED,
        BS_PLAYBACK_ERROR,
        BS_LIMITE_FREQUENCY,
        VAST_PARSE_SUCCESS,
        VAST_PARSE_START,
        VAST_PARSE_FAIL,
        BOX_DEFAULT_IAMG_IMPRESSION_FOR_DATA_TIME_OUT,
        BOX_DEFAULT_IAMG_IMPRESSION_FOR_IMAGE_TIME_OUT,
        DOWNLOAD_START,
        DOWNLOAD_SUCCESS,
        DOWNLOAD_FAIL,
        GET_Ad,
        AD_EXPIRED,
        CREATE_VIEW_SUCCESS,
        CREATE_VIEW_FAIL,
        CREATE_VIEW_DETAIL_INFO,
        CONFIG_START,
        CONFIG_SUCCESS,
        CONFIG_FAIL,
        GET_CONFIG_NULL,
        LOAD_START,
        LOAD_PICKS_AD_START,
        LOAD_PICKS_AD_SUCCESS,
        LOAD_PICKS_AD_FAIL,
        LOAD_TOTAL,
        CALLBACK_SUCCESS,
        CALLBACK_FAILED,
        CLICKED,
        GET_AD_SUCCESS,
        GET_AD_FAIL,
        FEED_IMAGE_LOAD,
        FEED_IMAGE_LOADED,
        FEED_IMAGE_LOADFAIL,
        FEED_BIT_SAVE,
        FEED_BIT_SAVE_SUCCESS,
        FEED_BIT_SAVE_FAIL,
        LOAD_PICKS_NET_SUCCESS,
        LOAD_PICKS_NET_FAIL,
        LOAD_PICKS_CACHE_SUCCESS,
        LOAD_PICKS_CACHE_FAIL,
        GET_FEED_AD,
        GET_FEED_AD_SUCCESS,
        GET_FEED_AD_FAIL,
        FEED_AD_REQUEST_NUM,
        FEED_AD_DUPLICATE_NUM,
        FEED_AD_REQUEST_FAIL_NUM,
        FEED_AD_REQUEST_SUCCESS_NUM,
        FEED_AD_FAIL,
        FEED_AD_TITLE_CACHE_DELETE_NUM,
        FEED_AD_REQUEST_MAX_TIME_NUM,
        GET_FEED_AD_FAIL_FROM_CACHE,
        GET_FEED_AD_FAIL_FROM_JUHE_CACHE,
        GET_FEED_AD_FAIL_FROM_DUPLE_CACHE,
        GET_FEED_AD_SUCCESS_FROM_CACHE,
        GET_FEED_AD_SUCCESS_FROM_JUHE_CACHE,
        GET_FEED_AD_SUCCESS_FROM_DUPLE_CACHE,
        FEED_AD_REQUEST_2,
        FEED_AD_REQUEST_4,
        FEED_AD_REQUEST_8,
        FEED_AD_REQUEST_16,
        FEED_AD_PRELOAD_NUM,
        FEED_AD_ONCE_GETAD_LOAD_NUM,
        FEED_AD_ONCE_LOAD_NUM,
        FEED_AD_ONCE_GETAD_LOAD_FAIL_NUM,
        FEED_AD_ONCE_GETAD_LOAD_SUCCESS_NUM,
        FEED_AD_ONCE_LOAD_FAIL_NUM,
        FEED_AD_ONCE_LOAD_SUCCESS_NUM,
        DELETE_AD_FROM_CACHE,
        DELETE_AD_FROM_DUPL_AD_CACHE,
        DELETE_EXPIRED_AD,
        DOWNLOAD_REMOVE,
        APP_INSTALL_REPORT,
        WEBVIEW_REPORT,
        BANNER_WEB_VIEW_PREPARED
    }
}
