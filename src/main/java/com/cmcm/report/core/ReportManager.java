/*
 * A singleton that stores report records in the report_list table and uploads them in batches.
 * recordEvent posts the inserts to the handler thread. checkAndReport is triggered by
 * DatabaseInitTask's scheduler, by NetworkSyncTask and after a successful upload. It checks the
 * network, the enabled flag and an optional delegate, then writes the pending rows to a temp file
 * through ReportUploader and uploads it. ReportBatch holds the one batch in flight: its sent flag
 * blocks new batches until onResult either deletes the uploaded rows or unmarks them after giving
 * up. database, batchWriter, batch and scheduler are filled in by DatabaseInitTask before any
 * reporting can happen.
 */
package com.cmcm.report.core;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.cmcm.dmc.report.ReportDelegate;
import com.cmcm.dmc.core.ContextUtils;
import com.cmcm.dmc.core.DeviceUtils;
import com.cmcm.dmc.core.DmcLog;
import com.cmcm.dmc.core.EndpointHolder;
import com.cmcm.dmc.core.RepeatingTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

public class ReportManager {

    public static final String TAG = "i";

    private static final ReportManager INSTANCE = new ReportManager();

    public static ReportManager getInstance() {
        synchronized (INSTANCE) {
            return INSTANCE;
        }
    }

    /**
     * These are assigned from outside this class. recordEvent does nothing while handler is null,
     * and every insert and retry is posted to it.
     */
    public Context context;
    public File cacheDir;
    public Handler handler;

    /**
     * Stays null until DatabaseInitTask publishes it, and isReady checks exactly that.
     */
    volatile ReportDatabase database;
    RepeatingTask scheduler;
    private volatile ReportDelegate delegate;
    /**
     * When this is false, checkAndReport stops before it asks the delegate.
     */
    private AtomicBoolean enabled = new AtomicBoolean(true);

    /**
     * Defaults to two hours, in milliseconds, and setReportInterval replaces it.
     */
    volatile long reportIntervalMs = AlarmManager.INTERVAL_HOUR * 2;
    ReportBatch batch;
    ReportUploader batchWriter;


    public final boolean isReady() {
        return database != null;
    }

    /**
     * Builds the record on the calling thread, which fixes its timestamp and guid there, and
     * inserts it on the handler thread. Events that arrive before the database is ready are
     * dropped, not queued.
     */
    public final void recordEvent(int mode, final String type, final String data) {
        try {
            if (handler == null) {
                DmcLog.logMessage(TAG,"出现错误： mHandler == null");
                return;
            }

            // Modes below 10 are raised to 10; for example, mode 3 is stored as 10.
            if (mode < 10) {
                mode = 10;
            }
            DmcLog.logMessage(TAG,type+" \n "+data);
            final ReportRecord reportRecord = new ReportRecord(mode, type, data);
            final WeakReference<ReportRecord> reference = new WeakReference<ReportRecord>(reportRecord);
            final boolean toggleable = true;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (toggleable) {
                        if(!isReady()) {
                            DmcLog.logMessage(TAG, "not init");
                            return;
                        }
                        if (reference != null && reference.get() != null) {
                            try {
                                // The task holds the record itself, so it cannot be collected
                                // before it is stored.
                                ReportRecord record = reportRecord;
                                try {
                                    ContentValues values = new ContentValues();
                                    values.put("mode", record.mode);
                                    values.put("type", record.type);
                                    values.put("timestamp", record.timestamp);
                                    values.put("data", record.data);
                                    // Every row carries the same fixed ver and proto values.
                                    values.put("ver", 101000);
                                    values.put("proto", 1000000);
                                    values.put("guid", record.guid);
                                    // If the insert fails, the error is logged and the record is
                                    // lost, because nothing retries it.
                                    database.getWritableDatabase().insert("report_list", null, values);
                                } catch (Exception e) {
                                    DmcLog.logMessage("ReportDatabase", "" + e.getMessage());
                                }
                            } catch (Exception e) {
                                return;
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            DmcLog.logMessage(TAG,"" + e.getMessage());
        }
    }

    /**
     * The argument is in minutes and has a floor of five, while zero or negative restores the
     * two-hour default. For example, 3 gives 5 minutes and 30 gives 30 minutes.
     */
    public final void setReportInterval(final long interval) {
        if (interval <= 0) {
            this.reportIntervalMs = AlarmManager.INTERVAL_HOUR * 2;
        } else {
            this.reportIntervalMs = Math.max(interval * DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS * 5);
        }

    }

    public AtomicBoolean reporting = new AtomicBoolean(false);
    /**
     * Each early return leaves the batch unchanged, so the next scheduled or network-triggered
     * call simply tries again.
     */
    void checkAndReport() {
        logBatch("begin to check");

        // A null batch means setup has not finished. A batch with sent set is still in flight, so
        // only one upload runs at a time.
        if (batch == null || batch.sent) {
            logBatch("reporting");
            return;
        }
        // With the default config value of 1, an upload needs Wi-Fi, and any other value allows
        // any network.
        if (ContextUtils.getConfigValue("reporter", "k_report_net_env", 1) == 1
                && !DeviceUtils.isWifiConnected(this.context)) {
            logBatch("no Wifi");
            return;
        }
        boolean reportEnabled = this.enabled.get();
        if (reportEnabled) {
            ReportDelegate delegate = this.delegate;
            // With no delegate, reporting is allowed.
            if (delegate == null) {
                reportEnabled = true;
                log("DmcReporterDelegate == null");
            } else {
                reportEnabled = delegate.canReport();
                log("DmcReporterDelegate.canReport() : "+reportEnabled);
            }
        }
        if (!reportEnabled) {
            logBatch("disabled");
            return;
        }

        Cursor cursor = null;
        try {
            cursor = this.database.query();
            // When nothing is pending, it returns without touching the batch, and the finally
            // block still closes the cursor.
            if (cursor == null || cursor.getCount() == 0) {
                logBatch("no Data");
                return;
            }

            logBatch("start to report");
            // The temp file name is fixed, so each batch reuses the same path, and reset deletes
            // the file after a success or when the batch is abandoned.
            File file = new File(this.cacheDir, TAG + "_10.tmp");
            List<String> guids = this.batchWriter.buildReport(cursor, file);
            try {
                batch.file = file;
                batch.guids = guids;
                // sent is set before the upload starts, so checks that come during the upload
                // return early until reset clears it.
                batch.sent = true;
                // This is the wait before each retry and before the extra check after a success,
                // taken in minutes from config with a default of 5. A value of zero or below falls
                // back to five minutes; for example, a config value of 0 gives 5 minutes.
                this.batch.retryDelayMs = ContextUtils.getConfigValue("reporter","k_report_interval", 5) * DateUtils.MINUTE_IN_MILLIS;
                if (batch.retryDelayMs <= 0) {
                    batch.retryDelayMs = DateUtils.MINUTE_IN_MILLIS * 5;
                }
            } catch (Exception ex) {
                log(TAG, "report fail, message:" + ex.getMessage());
                return;
            }
            try {
                // The batch's rows are marked true before uploading, and onResult later deletes
                // them on success or marks them false when it gives up.
                database.markReports(this.batch.guids, true);
                // The outcome arrives through batch.onResult, which is the only place that clears
                // sent again.
                batchWriter.upload(EndpointHolder.getInstance().getBaseUrl(), this.batch.file, this.batch, this.batchWriter.body);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            logBatch(ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void log(final String message, final Object... args) {
        DmcLog.logTagged(TAG, message, args);
    }

    /**
     * Uses the message as a format string for args and prefixes the result with "[Batch]"; null or
     * empty messages are skipped.
     */
    private static void logBatch(final String message, final Object... args) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        log("[Batch] %s", String.format(message, args));
    }

    /**
     * Holds the single batch in flight; it is passed to batchWriter.upload as the callback that
     * receives the outcome.
     */
    final class ReportBatch implements ReportCallback {
        File file;
        private int retries;
        long retryDelayMs = DateUtils.MINUTE_IN_MILLIS * 5;
        List<String> guids;

        boolean sent = false;

        /**
         * Deletes the temp file, sets retries to zero and clears sent so checkAndReport may start
         * a new batch, and empties the uploader body. guids is left as it is, so callers can still
         * use it afterwards.
         */
        final void reset() {
            if (this.file != null) {
                if (!this.file.delete()) {
                    logBatch("failed to delete the temp file");
                }
                this.file = null;
            }
            this.retries = 0;
            this.sent = false;
            ReportManager.this.batchWriter.body = "";
        }

        @Override
        public final void onResult(final boolean success) {
            try {
                if (success) {
                    // reset runs first, but guids is kept, so the delete loop below still has this
                    // batch's ids.
                    this.reset();
                    try {
                        SQLiteDatabase writableDatabase = database.getWritableDatabase();
                        Iterator<String> iterator = this.guids.iterator();
                        while (iterator.hasNext()) {
                            writableDatabase.execSQL("DELETE FROM report_list WHERE guid = ?",
                                    new Object[]{iterator.next()});
                        }
                    } catch (Exception e) {
                        DmcLog.logMessage("ReportDatabase", "" + e.getMessage());
                    }
                    // Stores the time of the success, which DatabaseInitTask reads to time the
                    // first check after a restart.
                    TimestampStore prefs = TimestampStore.getInstance();

                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        try {
                            editor.putLong("report_timestamp", System.currentTimeMillis()).apply();
                        } catch (final Exception e) {
                        }
                    }


                    // Schedules one more check after retryDelayMs, in addition to the regular
                    // scheduler.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                checkAndReport();
                            } catch (final Exception e) {
                            }
                        }
                    }, this.retryDelayMs);
                    if (editor != null) {
                        try {
                            // Counts successful uploads in report_sequence.
                            editor.putInt("report_sequence", prefs.getInt("report_sequence") + 1).apply();
                        } catch (final Exception e) {
                        }
                    }
                    logBatch("success");

                } else if (this.retries++ == 3) {
                    // Gives up on the fourth consecutive failure.
                    this.reset();
                    // Setting the rows back to false lets a later check pick them up again.
                    database.markReports(this.guids, false);
                    logBatch("failed");
                } else {
                    // After retryDelayMs it resends the same file and body if Wi-Fi is up,
                    // whatever the network config says. Otherwise it abandons the batch in the
                    // same way as the give-up path.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceUtils.isWifiConnected(context)) {
                                try {
                                    batchWriter.upload(EndpointHolder.getInstance().getBaseUrl(), ReportBatch.this.file, ReportBatch.this, batchWriter.body);
                                } catch (final Exception e) {
                                }
                            } else {
                                try {
                                    reset();
                                    database.markReports(guids, false);
                                } catch (final Exception e) {
                                }
                            }
                        }
                    }, this.retryDelayMs);
                    logBatch("trying");
                }
            } catch (final Exception e) {
            }
        }
    }

    /**
     * A gzip file stream that adds up in bytesWritten the uncompressed bytes passed through write.
     */
    public static final class GzipReportStream extends GZIPOutputStream {

        public static GzipReportStream open(final File file) throws IOException {
            return new GzipReportStream(new FileOutputStream(file));
        }

        private GzipReportStream(final OutputStream outputStream) throws IOException {
            super(outputStream);
        }

        int bytesWritten;

        @Override
        public final void write(byte[] buffer, int offset, int len) throws IOException {
            // This counts the bytes before compression, not the bytes written to disk.
            bytesWritten += len;
            super.write(buffer, offset, len);
        }

        public final void writeString(final String s) throws IOException {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            final byte[] buffer = s.getBytes();
            write(buffer, 0, buffer.length);
        }
    }

    /**
     * The completion callback for an upload, where true means the upload succeeded.
     */
    public interface ReportCallback {
        void onResult(boolean success);
    }
}
