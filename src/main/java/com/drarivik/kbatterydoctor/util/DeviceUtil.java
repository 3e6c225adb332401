/*
 * Static probes of device state: screen settings, radios, sync, vibration, storage locations,
 * screen size and carrier codes, read from platform services and Settings on every call. Many of
 * them catch a missing setting or a thrown exception and return a fixed fallback instead, such as
 * 60000 ms for the timeout, 77 for brightness, false for the radio checks or 0 for carrier codes.
 * getStoragePath picks a writable folder by preferring the external files folder, then a
 * package-named folder on external storage, then the app's data folder, and ends each path with a
 * separator through toDirPath.
 */
package com.drarivik.kbatterydoctor.util;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.cmcm.flashlight.MoSecurityApplication;

import java.io.File;
import java.lang.reflect.Method;

public final class DeviceUtil
{
    private static Boolean cachedFlag;
    
    /**
     * Returns milliseconds; 60000, one minute, when the setting does not exist.
     */
    public static int getScreenOffTimeout(final ContentResolver contentResolver) {
        try {
            return Settings.System.getInt(contentResolver, "screen_off_timeout");
        }
        catch (Settings.SettingNotFoundException ex) {
            return 60000;
        }
    }
    
    public static boolean isAutoBrightness(final ContentResolver contentResolver) {
        boolean auto = false;
        try {
            // Manual mode and a missing setting both give false.
            if (Settings.System.getInt(contentResolver, "screen_brightness_mode") == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                auto = true;
            }
        }
        catch (Settings.SettingNotFoundException ex) {}
        return auto;
    }
    
    public static int getScreenBrightness(final ContentResolver contentResolver) {
        // This value is returned when the read fails for any reason.
        int brightness = 77;
        try {
            brightness = Settings.System.getInt(contentResolver, "screen_brightness");
        } catch (Exception ex) {}
        return brightness;
    }
    
    public static boolean isMobileDataOn(final Context context) {
        // FROYO is API 8, so every later release reads the user's mobile-data switch through
        // reflection, while API 8 and below report whether a data connection is up or coming up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            return readMobileDataEnabled(context);
        }
        final int dataState = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDataState();
        return dataState == TelephonyManager.DATA_CONNECTED || dataState == TelephonyManager.DATA_CONNECTING;
    }
    
    public static boolean isBluetoothEnabled() {
        try {
            final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter == null) {
                return false;
            }
            return defaultAdapter.getState() == BluetoothAdapter.STATE_ON;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    private static boolean readMobileDataEnabled(final Context context) {
        try {
            // The method is looked up by name through reflection; if it is absent or the call
            // throws, the result is false.
            final Method method = ConnectivityManager.class.getMethod("getMobileDataEnabled");
            final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return (Boolean)method.invoke(connectivityManager);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * The ringer's setting. On MIUI a reported VIBRATE_SETTING_ONLY_SILENT is treated as off.
     */
    public static int getVibrateMode(final AudioManager audioManager) {
        // Returned unchanged if the call throws, so errors read as vibration off.
        int vibrateSetting = AudioManager.VIBRATE_SETTING_OFF;
        try {
            vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
            if (com.cmcm.util.DeviceUtil.isMiui() && vibrateSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
                vibrateSetting = AudioManager.VIBRATE_SETTING_OFF;
            }
        }
        catch (Exception ex) {}
        return vibrateSetting;
    }
    
    public static boolean isMasterSyncEnabled() {
        try {
            return ContentResolver.getMasterSyncAutomatically();
        }
        catch (RuntimeException ex) {
            // A RuntimeException from the platform call reads as sync off.
            return false;
        }
    }
    
    public static boolean isAirplaneModeOn(final ContentResolver cr) {
        int airplaneMode = 0;
        try {
            // A missing setting or a null resolver leaves the value at 0; only 1 counts as
            // airplane mode on.
            airplaneMode = Settings.System.getInt(cr, "airplane_mode_on");
        } catch (NullPointerException e) {
        } catch (Settings.SettingNotFoundException e2) {
        }
        return airplaneMode == 1;
    }
    
    public static boolean isBluetoothAvailable() {
        final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        return defaultAdapter != null;
    }
    
    public static boolean isGpsEnabled(final Context context) {
        final String providers = Settings.Secure.getString(context.getContentResolver(), "location_providers_allowed");
        // The setting holds a comma-separated list of provider names; null, or a list without
        // "gps", means off.
        return providers != null && providers.contains("gps");
    }
    
    public static boolean isWifiEnabled(final Context context) {
        final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        try {
            // The enabling and disabling states count as off.
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                return true;
            }
            return false;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public static boolean isWifiConnected(final Context context) {
        if (context == null) {
            return false;
        }
        WifiInfo connectionInfo = null;
        final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        try {
            connectionInfo = wifiManager.getConnectionInfo();
        }
        catch (Exception ex2) {}
        // A failed connection-info call counts as IP 0. Connected needs Wi-Fi enabled and a
        // non-zero address.
        final int ipAddress = connectionInfo == null ? 0 : connectionInfo.getIpAddress();
        return wifiManager.isWifiEnabled() && ipAddress != 0;
    }
    
    public static boolean isNetworkConnected(final Context context) {
        if (context == null) {
            return false;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        try {
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Only a network that is connected counts, not one that is still connecting.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public static String getStoragePath() {
        final boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        String path = null;
        if (mounted) {
            String dir = Environment.getExternalStorageDirectory().getPath() + "/" + MoSecurityApplication.getInstance().getPackageName() + "/";
            // On API 8 and later, the app's external files folder replaces the package-named
            // folder whenever the platform returns one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                final File externalFilesDirSafe = getExternalFilesDirSafe();
                if (externalFilesDirSafe != null) {
                    if (!externalFilesDirSafe.exists()) {
                        externalFilesDirSafe.mkdirs();
                    }
                    dir = toDirPath(externalFilesDirSafe.getPath());
                }
            }
            final File file = new File(dir);
            // mkdir creates only the last path element; the path is kept only if it exists
            // afterwards, and otherwise the app's data folder is returned.
            file.mkdir();
            if (file.exists()) {
                path = dir;
            }
        }
        if (path == null) {
            return toDirPath(MoSecurityApplication.getInstance().getApplicationInfo().dataDir);
        }
        return path;
    }
    
    private static File getExternalFilesDirSafe() {
        try {
            return MoSecurityApplication.getInstance().getExternalFilesDir(null);
        }
        catch (NullPointerException ex) {
            // A NullPointerException from the lookup is treated as no external files folder.
            return null;
        }
    }
    
    public static String toDirPath(final String path) {
        if (TextUtils.isEmpty(path)) {
            // Example: "/data/app" becomes "/data/app/"; a null or empty path becomes just the
            // separator.
            return File.separator;
        }
        if (path.charAt(path.length() - 1) != File.separatorChar) {
            return path + File.separatorChar;
        }
        return path;
    }
    
    public static String getScreenResolution(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        DisplayMetrics displayMetrics = null;
        if (applicationContext != null) {
            final Resources resources = applicationContext.getResources();
            if (resources != null) {
                displayMetrics = applicationContext.getResources().getDisplayMetrics();
            }
        }
        if (displayMetrics != null) {
            // Example: "1080*1920". "0*0" means no display metrics could be obtained.
            return displayMetrics.widthPixels + "*" + displayMetrics.heightPixels;
        }
        return "0*0";
    }
    
    public static String getAndroidId() {
        return Settings.Secure.getString(MoSecurityApplication.getInstance().getContentResolver(), "android_id");
    }
    
    public static int getMobileCountryCode(final Context context) {
        final String networkOperator = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        if (!TextUtils.isEmpty(networkOperator)) {
            try {
                // The first three characters are the mobile country code; for the operator
                // "310260" this returns 310. An empty operator or a parse failure gives 0.
                return Integer.parseInt(networkOperator.substring(0, 3));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }
    
    public static int getMobileNetworkCode(final Context context) {
        int networkCode = 0;
        if (context == null) {
            networkCode = 0;
        }
        else {
            final String simOperator = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
            if (simOperator == null || simOperator.length() < 5) {
                return 0;
            }
            // Characters 3 and 4 of the SIM operator: "310260" gives 26. A null context, a null
            // operator or one shorter than 5 characters gives 0.
            networkCode = Integer.parseInt(simOperator.substring(3, 5));
        }
        return networkCode;
    }
}
