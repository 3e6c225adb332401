/*
 * Sets up the application process. The constructor publishes the singleton that the other classes
 * read through getInstance before they touch preferences or services. Static initializers start
 * two HandlerThreads when the class loads and expose their report and worker Handlers. onCreate
 * installs CrashHandler once as the default uncaught exception handler, queues an ANR sampler and
 * posts DelayedStartupTask two seconds later on the main looper. It then configures DeviceConfig
 * with the channel, app id, channel code and server config, and starts it.
 */
package com.cmcm.flashlight;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.cmcm.dmc.sdk.ConfigListener;
import com.cmcm.dmc.sdk.DeviceConfig;
import com.cmcm.dmc.sdk.ServerConfig;
import com.cmcm.util.BackgroundThread;
import com.drarivik.kbatterydoctor.util.AppInfo;
import com.ixvatra.security.CrashHandler;
import com.ixvatra.security.AnrSampler;
import com.ixvatra.security.ChannelLoader;
import com.ixvatra.security.TaskScheduler;

public class MoSecurityApplication extends Application {

    @SuppressWarnings("unused")
    private static final boolean isIcsOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /**
     * Set in the constructor, which runs before onCreate; getInstance returns null before the
     * Application object exists.
     */
    private static MoSecurityApplication instance;

    private static final HandlerThread reportThread;

    public static final Handler reportHandler;
    static {
        // Runs once when the class loads; these threads are never quit, so their handlers stay
        // usable for the life of the process.
        reportThread = new HandlerThread("report");
        reportThread.start();
        reportHandler = new Handler(reportThread.getLooper());
    }

    private static final HandlerThread workerThread;
   
    public static final Handler workerHandler;

    static {
        workerThread = new HandlerThread("main_working");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public MoSecurityApplication() {
        instance = this;
    }

    public static MoSecurityApplication getInstance() {
        return instance;
    }

    /**
     * mainHandler
     */
    private Handler mainHandler = null;

    
    /**
     * Synchronized so that concurrent first callers share a single Handler on the main Looper.
     */
    public final synchronized Handler getMainHandler() {
        if (null == mainHandler) {
            Looper loop = getMainLooper();
            mainHandler = new Handler(loop);
        }
        return mainHandler;
    }

    // 统计启动时间
    private long startTime = 0;

    /**
     * Passed to DeviceConfig.setChannel in onCreate.
     */
    private int channelType = 2;
 
    private String appId = "100002";
    private String channelCode = "";

    
    /**
     * Fixed values handed to DeviceConfig.setServerConfig before init is called.
     */
    private ServerConfig dmcInfo = new ServerConfig() {

        @Override
        public final String getProductId() {
            return "100002";
        }

        @Override
        public final String getVersion() {
            return "1.0";
        }

        @Override
        public final String getChannelName() {
            return "dmc_sdk_cn";
        }

        @Override
        public final String getPackageName() {
            return "com.cmcm.dmc.sdk.china";
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // 崩溃处理初始化，只执行一次
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.context = getApplicationContext();
        // The static flag makes the installation below happen at most once per process, even if
        // onCreate runs again.
        if (!CrashHandler.initialized) {
            CrashHandler.initialized = true;
            // Empty defaults keep these fields non-null if a later step throws.
            CrashHandler.versionName = "";
            CrashHandler.versionCode = "";
            CrashHandler.appFlags = 0;
            try {
                CrashHandler.productId = "101";
                // ChannelLoader runs on the background thread, so startup does not wait on it.
                BackgroundThread.getHandler().post(new ChannelLoader(crashHandler, this));
                // The previous default handler must be read before crashHandler replaces it, or
                // crashHandler would record itself.
                CrashHandler.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(crashHandler);
                // String concatenation turns the version code into text.
                CrashHandler.versionCode = "" + AppInfo.getVersionCode(this);
                CrashHandler.versionName = AppInfo.getVersionLabel();
                ApplicationInfo applicationInfo = getApplicationInfo();
                if (applicationInfo != null) {
                    CrashHandler.appFlags = applicationInfo.flags;
                }
            } catch (Exception e) {
                // A failure part-way through the setup clears the strings, but appFlags and any
                // handler already installed stay as they are.
                CrashHandler.versionName = "";
                CrashHandler.versionCode = "";
                CrashHandler.productId = "";
            }
            // Queued whether or not the block above threw.
            TaskScheduler.getInstance().post(new AnrSampler(crashHandler));
        }
        startTime = System.currentTimeMillis();
        new AppContextHolder(getApplicationContext());

        // Runs 2000 ms after onCreate on the main thread.
        getMainHandler().postDelayed(new DelayedStartupTask(this), 2000);

        // 开始启动dmc框架
        Context context;
        ConfigListener listener;
        try {
            // If any configuration step throws, onCreate returns here and start is never called.
            context = getApplicationContext();
            // appId matches the product id returned by dmcInfo.
            listener = new ConfigListener() {
            };
            DeviceConfig.getInstance().setChannel(channelType);
            DeviceConfig conf = DeviceConfig.getInstance();
            conf.appId = appId;
            conf.channelCode = channelCode;
            DeviceConfig.getInstance().setServerConfig(dmcInfo);
            DeviceConfig.getInstance().init();
        } catch (Exception e) {
            return;
        }
        try {
            // Runs only after init has succeeded; a failure to start is ignored.
            DeviceConfig.getInstance().start(context, listener);
        } catch (Exception e) {
        }
    }

}
