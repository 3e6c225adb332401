/*
 * Holds one report event. The constructor stamps it with the current time in whole seconds and a
 * random UUID guid. ReportManager stores these fields as a row and later deletes uploaded rows by
 * their guid.
 */
package com.cmcm.report.core;

import android.text.format.DateUtils;

import java.util.UUID;

/**
 * 一条数据, 包含type, timestamp, data
 */
public final class ReportRecord {

	final int mode;
	/**
	 * 类型
	 */
	final String type;
	/**
	 * 时间戳
	 */
	final long timestamp;
	/**
	 * 内容
	 */
	final String data;

	/**
	 * 唯一标识符
	 */
	String guid;

	private ReportRecord(final int mode, final String type, final String data, final long timestamp) {

		this.mode = mode;
		this.type = type;
		this.data = data;
		// Integer division cuts the time down to whole seconds; for example, 12,345 ms becomes 12.
		this.timestamp = timestamp / DateUtils.SECOND_IN_MILLIS;
		this.guid = UUID.randomUUID().toString();
	}

	public ReportRecord(int mode, String type, String data) {
		// Each call yields a new guid, so two identical events are still stored as separate rows.
		this(mode, type, data, System.currentTimeMillis());
	}

	@Override
	public final String toString() {
		try {
			return String.format("\ntype: %s\ntimestamp: %s\ndata: %s", type, timestamp, data);
		} catch (final OutOfMemoryError e) {
			// If formatting a very large data string runs out of memory, it falls back to a
			// placeholder.
			return String.format("\ntype: %s\ntimestamp: %s\ndata: %s", type, timestamp, "[data too long]");
		}
	}
}
