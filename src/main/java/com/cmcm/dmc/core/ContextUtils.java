/*
 * Holds the process-wide Context, Handler, cache directory and ConfigManager, and wires them to a
 * broadcast receiver that reacts to connectivity changes and cloud-config update broadcasts. init
 * must run before startup, because startup posts its work to the stored handler. The registration
 * runnable creates the ReportCache and then sets the init state to 1. Both broadcast handlers
 * return early until that state is reached. A delayed FlushTask flushes the report cache after ten
 * seconds, unless a config update cancels it and flushes at once. The flushed flag limits the
 * flush to a single time.
 */
package com.cmcm.dmc.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cmcm.report.core.NetworkSyncTask;
import com.cmcm.report.core.ReportManager;
import com.cmcm.apprun.tracker.ReportCache;

import java.io.File;

/**
 * 保存全局的 Context、Handler 与缓存目录，并处理配置更新与网络变化的广播。
 */
public final class ContextUtils {
    /**
     * Stays 0 until the startup runnable has registered the receiver and created the cache, then
     * becomes 1; the broadcast handlers read it through the synchronized getState.
     */
    private static volatile int initState = 0;

    private static synchronized int getState() {
        return initState;
    }

    private static synchronized void markInitialized() {
        ContextUtils.initState = 1;
    }

    /**
     * Zero means unset, in which case getConfigValue substitutes Log.VERBOSE.
     */
    private static int logLevel = 0;

    private static ConfigManager configManager;
    private static Handler handler;
    private static Context appContext;
    private static File cacheDir;

    /**
     * Created lazily by addListener; onConfigUpdate calls stop on each entry.
     */
    private static RefCountedList<Stoppable> listeners;

    public static void setLogLevel(int logLevel) {
        ContextUtils.logLevel = logLevel;
    }

    /**
     * Only stores the references, with no checks; getPrefs and getConfigValue dereference them
     * directly, so this must run before either.
     */
    public static void init(Context appContext, Handler handler, File cacheDir,
                            ConfigManager configManager) {
        ContextUtils.appContext = appContext;
        ContextUtils.handler = handler;
        ContextUtils.cacheDir = cacheDir;
        ContextUtils.configManager = configManager;
    }

    public static Context getContext() {
        return ContextUtils.appContext;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static File getCacheDir() {
        return cacheDir;
    }

    public static SharedPreferences getPrefs(final String prefsName) {
        // Names are prefixed with dmc_, so getPrefs("x") opens the private preferences file dmc_x.
        return appContext.getSharedPreferences("dmc_" + prefsName, Context.MODE_PRIVATE);
    }

    public static int getConfigValue(final String group, final String key,
                                     final int defaultValue) {
        // After setLogLevel(3) the value 3 is passed on; with no setLogLevel call, Log.VERBOSE (2)
        // is passed.
        final int logLevel =
                ContextUtils.logLevel != 0 ? ContextUtils.logLevel : Log.VERBOSE;
        return configManager.getIntValue(logLevel, group, key, defaultValue);
    }

    /**
     * Assigned on the handler thread inside startup and kept in a field so the registered receiver
     * stays referenced.
     */
    private static BroadcastReceiver receiver;

    public static void startup() {
        DmcLog.logMessage("ContextUtils", "startup");

        // Registration runs on the handler's thread, running inline if startup is already on that
        // thread.
        runOnHandler(new Runnable() {
            @Override
            public void run() {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction("com.cmplay.activesdk.cloud_cfg.update");
                receiver = new ConfigReceiver();
                registerReceiver(receiver, intentFilter);

                reportCache = new ReportCache();
                DmcLog.logMessage("ContextUtils", "WORKING");
                // Set last, so the state only reaches 1 once reportCache exists.
                markInitialized();
            }
        });

        // The null check stops a repeated startup from posting a second flush; onConfigUpdate
        // clears the field after flushing early.
        if (flushTask == null) {
            flushTask = new FlushTask();
            handler.postDelayed(flushTask, 10 * 1000);
        }
    }

    public static void addListener(Stoppable listener) {
        if (listeners == null) {
            listeners = new RefCountedList<Stoppable>();
        }
        // Duplicates are not filtered, so a listener added twice is stopped twice.
        listeners.items.add(listener);
    }

    /**
     * Silently drops the runnable when init supplied no handler.
     */
    private static void runOnHandler(Runnable runnable) {
        if (handler == null) {
            return;
        }

        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        try {
            // Passing the handler makes onReceive run on its thread, the same thread runOnHandler
            // targets; a failure is only logged.
            appContext.registerReceiver(receiver, intentFilter, null, handler);
        } catch (Exception e) {
            DmcLog.logMessage("ContextUtils", "" + e.getMessage());
        }
    }

    /**
     * Dispatches the two actions registered in startup; any other action falls through with no
     * effect.
     */
    static final class ConfigReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Each branch swallows its handler's exceptions so none escapes onReceive.
            if (action.equals("com.cmplay.activesdk.cloud_cfg.update")) {
                try {
                    onConfigUpdate();
                } catch (Exception e) {
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                try {
                    onNetworkChanged();
                } catch (Exception e) {
                }
            }
        }
    }


    public static void onNetworkChanged() {
        // Ignores connectivity changes that arrive before startup registration has finished.
        if (getState() != 1) {
            return;
        }

        runOnHandler(new Runnable() {
            @Override
            public void run() {
                ReportManager reportManager;
                try {
                    ConfigManager manager = configManager;
                    // A config refresh needs both a fetcher and an available network.
                    if (manager.fetcher != null && DeviceUtils.isNetworkAvailable(manager.context)) {
                        long now = System.currentTimeMillis();
                        PrefsStore prefs = PrefsStore.getInstance();
                        // 距上次更新配置至少 6 小时、距上次检查版本至少 2 小时才更新
                        if (Math.abs(now - prefs.getLong("config_update_timestamp")) >= 21600000L
                                && Math.abs(now - prefs.getLong("config_verion_timestamp")) >= 7200000L) {
                            // Math.abs makes a stored timestamp later than now count as elapsed
                            // time too. For example, 7 hours since the config update but only 1
                            // hour since the version check skips the update.
                            manager.update();
                        }
                    }
                    reportManager = ReportManager.getInstance();
                    if (!reportManager.isEnabled()) {
                        return;
                    }
                    // syncPending coalesces bursts of connectivity broadcasts: while one sync is
                    // queued, later broadcasts only log.
                    if (reportManager.syncPending.get()) {
                        ReportManager.log("network changed ...", new Object[0]);
                        return;
                    }
                    ReportManager.log("received", new Object[0]);
                } catch (Exception e) {
                    // Any failure above, such as a null configManager, skips scheduling the sync.
                    return;
                }
                try {
                    // The flag is set before posting, so broadcasts within the next 10 seconds see
                    // it and do not queue another NetworkSyncTask.
                    reportManager.syncPending.set(true);
                    reportManager.handler.postDelayed(new NetworkSyncTask(reportManager), 10000L);
                } catch (Exception e) {
                }
            }
        });
    }

    public static void onConfigUpdate() {
        DmcLog.logMessage("ContextUtils", "魔方数据更新.......");
        // Like onNetworkChanged, this is ignored until startup registration has finished.
        if (getState() != 1) {
            return;
        }

        // A config update cancels the pending 10-second flush and flushes at once; clearing
        // flushTask makes later updates skip this block.
        if (flushTask != null) {
            handler.removeCallbacks(flushTask);
            flushTask = null;
            try {
                flushReports();
            } catch (Exception e) {
            }
        }

        runOnHandler(new Runnable() {
            @Override
            public void run() {
                // Reads the batch check interval from the reporter group, with 0 as the default.
                ReportManager.getInstance()
                    .setReportInterval(getConfigValue("reporter", "interval_check_batch", 0));

                if (listeners != null) {
                    // Raising refCount during iteration defers any RefCountedList compaction until
                    // release brings the count back to zero.
                    listeners.refCount++;
                    try {
                        for (Stoppable listener : listeners.items) {
                            if (listener != null) {
                                try {
                                    // Each stop failure is swallowed so the remaining listeners
                                    // still get stopped.
                                    listener.stop();
                                } catch (Exception e) {
                                }
                            }
                        }
                    } finally {
                        // Placed in finally so the count is restored even if iteration throws.
                        listeners.release();
                    }
                }
            }
        });
    }

    private static FlushTask flushTask;

    /**
     * Once true, later flushReports calls return without flushing.
     */
    private static boolean flushed;

    static final class FlushTask implements Runnable {
        @Override
        public void run() {
            flushReports();
        }
    }

    /**
     * Sets flushed only after an actual flush, so a call made before reportCache exists leaves a
     * later call free to flush.
     */
    private static void flushReports() {
        if (flushed) {
            return;
        }
        if (reportCache != null) {
            DmcLog.logMessage("ContextUtils", "WORKING");
            reportCache.flush();
            flushed = true;
        }
    }

    /**
     * Created by the startup runnable on the handler thread; while it is null, flushReports does
     * nothing.
     */
    private static volatile ReportCache reportCache;
}
