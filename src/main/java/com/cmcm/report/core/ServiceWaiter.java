/*
 * A ServiceConnection that puts every binder it is given into a blocking queue. Another thread can
 * then wait on binders.take() or poll for the service. Disconnection is ignored, and nothing here
 * changes connected.
 */
package com.cmcm.report.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

final class ServiceWaiter implements ServiceConnection {

	boolean connected = false;

	/**
	 * Binders delivered by the connection.
	 */
	final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>();

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		try {
			// put on this unbounded queue returns without waiting, and if the thread is
			// interrupted the binder is dropped.
			binders.put(service);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
	}
}
