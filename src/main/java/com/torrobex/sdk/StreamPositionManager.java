/*
 * Implements the position-manager contract by forwarding each call to a StreamPositionEngine that
 * the constructor creates. Every getter has a fallback for when no engine exists: -1 for positions
 * and the target index, 1 for the ad place, 999 for the minimum serving position, false for the
 * range check, and true for isOverLastAddPosition and isFirstRequest. Setters and the counter and
 * reset methods do nothing without an engine.
 */
package com.torrobex.sdk;

import android.content.Context;

import com.elderix.sdk.StreamPositionEngine;

public class StreamPositionManager implements StreamHelper.IStreamPositionManager {

	private StreamPositionEngine engine = null;
	
	/**
	 * The engine is built without the given Context.
	 */
	public StreamPositionManager(Context context) {
		this.engine = new StreamPositionEngine();
	}
	
	@Override
	public int getTargetIndex(RequestInfo requestInfo) {
		if ( this.engine != null ) {
			return this.engine.getTargetIndex(requestInfo);
		}
		return -1;
	}

	@Override
	public boolean isInStreamServingRange(int position) {
		if ( this.engine != null ) {
			return this.engine.isInStreamServingRange(position);
		}
		return false;
	}

	@Override
	public boolean isOverLastAddPosition(String helper_key, int position, int frequency) {
		if ( this.engine != null ) {
			return this.engine.isOverLastAddPosition(helper_key, position, frequency);
		}
		// Without an engine, every position counts as past the last added one.
		return true;
	}

	@Override
	public void increaseAdPlace() {
		if ( this.engine != null ) {
			this.engine.increaseAdPlace();
		}
	}

	@Override
	public int getAdPlace() {
		if ( this.engine != null ) {
			return this.engine.getAdPlace();
		}
		// Without an engine, the ad place reads as 1, not -1 like the position getters.
		return 1;
	}

	@Override
	public void resetPosition() {
		if ( this.engine != null ) {
			this.engine.resetPosition();
		}
	}

	@Override
	public void setStreamMinimumServingPosition(int min_position) {
		if ( this.engine != null ) {
			this.engine.setStreamMinimumServingPosition(min_position);
		}
	}

	@Override
	public void setStreamMaximumServingPosition(int max_position) {
		if ( this.engine != null ) {
			this.engine.setStreamMaximumServingPosition(max_position);
		}
	}

	@Override
	public void setLastAddedPosition(String helper_key, int position) {
		if ( this.engine != null ) {
			this.engine.setLastAddedPosition(helper_key, position);
		}
	}

	@Override
	public void setFirstVisiblePosition(int position) {
		if ( this.engine != null ) {
			this.engine.setFirstVisiblePosition(position);
		}
	}

	@Override
	public void setLastVisiblePosition(int position) {
		if ( this.engine != null ) {
			this.engine.setLastVisiblePosition(position);
		}
	}

	@Override
	public int getLastAddedPosition(String helper_key) {
		return ( this.engine != null ) ? this.engine.getLastAddedPosition(helper_key) : -1;
	}

	@Override
	public int getFirstVisiblePosition() {
		return ( this.engine != null ) ? this.engine.getFirstVisiblePosition() : -1;
	}

	@Override
	public int getLastVisiblePosition() {
		return ( this.engine != null ) ? this.engine.getLastVisiblePosition() : -1;
	}

	@Override
	public int getStreamMinimumServingPosition() {
		// Without an engine, the minimum (999) sits above the maximum (-1).
		return ( this.engine != null ) ? this.engine.getStreamMinimumServingPosition() : 999;
	}

	@Override
	public int getStreamMaximumServingPosition() {
		return ( this.engine != null ) ? this.engine.getStreamMaximumServingPosition() : -1;
	}

	@Override
	public String toString() {
		return ( this.engine != null ) ? this.engine.toString() : "";
	}

	@Override
	public boolean isFirstRequest(String helper_key) {
		// Without an engine, each helper key is treated as making its first request.
		return ( this.engine != null ) ? this.engine.isFirstRequest(helper_key) : true;
	}

	@Override
	public void setFirstRequest(String helper_key, boolean is_first) {
		if ( this.engine != null ) {
			this.engine.setFirstRequest(helper_key, is_first);
		}
	}

}
