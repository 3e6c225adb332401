/*
 * Runs when the network connects: it clears the manager's reporting flag and at once attempts a
 * report, ignoring any exception.
 */
package com.cmcm.report.core;

/**
 * Task that runs when network connected.
 */
public final class NetworkSyncTask implements Runnable {

	final ReportManager manager;

	public NetworkSyncTask(final ReportManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		try {
			manager.reporting.set(false);
			manager.checkAndReport();
		} catch (final Exception e) {
		}
	}
}
