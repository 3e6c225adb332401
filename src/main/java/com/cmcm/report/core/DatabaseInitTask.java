/*
 * Sets up the report pipeline on the manager's handler. It creates the uploader and the database,
 * resets rows whose report column is true, and then publishes the database so that
 * ReportManager.isReady becomes true. One minute later it creates the batch and a repeating
 * scheduler. The first check is timed from the stored "report_timestamp", so a restart does not
 * reset the interval. Each step swallows its exceptions, so a failure leaves the manager partly
 * set up instead of crashing.
 */
package com.cmcm.report.core;

import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.cmcm.dmc.core.DmcLog;
import com.cmcm.dmc.core.RepeatingTask;

/**
 * Task that runs to initialize the database.
 */
public final class DatabaseInitTask implements Runnable {

	final ReportManager manager;

	public DatabaseInitTask(final ReportManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		try {
			manager.batchWriter = new ReportUploader(manager.handler);
			final ReportDatabase database = new ReportDatabase(manager.context);
			try {
				// Sets every row whose report column is true back to false before the database
				// becomes visible to the rest of the manager.
				database.getWritableDatabase().execSQL("UPDATE report_list SET report = ? WHERE report = ?", new Object[] {
						Boolean.FALSE, Boolean.TRUE, });
			} catch (final Exception e) {
				try {
					DmcLog.logMessage("ReportDatabase", e.getMessage() + "");
				} catch (final Exception ignored) {
				}
			}
            // This is assigned only after the reset, so isReady stays false until then and
            // recordEvent drops events instead of inserting them.
            manager.database = database;

            manager.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        manager.batch = manager.new ReportBatch();
                        manager.scheduler = new RepeatingTask(manager.handler);
                        // The delay starts as the full interval and is adjusted below by how long
                        // ago the last report happened.
                        long delay = manager.reportIntervalMs;
                        long now = System.currentTimeMillis();
                        TimestampStore prefs = TimestampStore.getInstance();
                        long lastTime = prefs.getLong("report_timestamp");
                        // When no report time is stored yet, it records now as the last report and
                        // waits only two minutes before the first check.
                        if (lastTime == 0L) {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (editor != null) {
                                try {
                                    editor.putLong("report_timestamp", now).apply();
                                } catch (Exception e) {
                                }
                            }
                            delay = DateUtils.MINUTE_IN_MILLIS * 2;
                        } else if (now > lastTime && now < lastTime + delay) {
                            delay -= now - lastTime;
                        } else {
                            // When the interval has already passed, or the stored time lies in the
                            // future, it reports at once and still schedules the next run after
                            // the full interval.
                            manager.checkAndReport();
                        }

                        manager.scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    manager.checkAndReport();
                                    // Copies reportIntervalMs into the scheduler after each run,
                                    // so a change made through setReportInterval is picked up on
                                    // later cycles.
                                    manager.scheduler.intervalMillis = manager.reportIntervalMs;
                                } catch (Exception e) {
                                }
                            }
                        }, delay);
                        DmcLog.logMessage(ReportManager.TAG, "init finished");
                    } catch (Exception ex) {
                    }
                }
            }, DateUtils.MINUTE_IN_MILLIS * 1);
        } catch (Exception ex) {
        }

    }
}
