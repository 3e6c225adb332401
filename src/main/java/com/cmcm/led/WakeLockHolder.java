/*
 * Manages two wake locks, a partial CPU lock and a screen-bright lock, each created on first use
 * and then reused. acquireTimeoutLock drops the partial lock and takes the screen lock only when
 * keepAwake is set. releaseLater marks a release as requested and takes the partial lock unless
 * the screen lock is held. releaseRequested is written under syncLock.
 */
package com.cmcm.led;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

public final class WakeLockHolder {
    private Context context = null;
    PowerManager.WakeLock partialWakeLock = null;
    public PowerManager.WakeLock timeoutWakeLock = null;
    public Object lockObject = new Object();
    private Object syncLock = new Object();
    public boolean keepAwake = false;
    public boolean releaseRequested = false;

    public WakeLockHolder(Context c) {
        this.context = c;
    }

    /**
     * Sets the flag that acquireTimeoutLock clears, so whichever of the two runs last decides its
     * value.
     */
    public final void releaseLater() {
        synchronized (this.syncLock) {
            releaseRequested = true;
        }

        // while the timeout lock is still held, no partial lock is needed
        if(null != timeoutWakeLock && timeoutWakeLock.isHeld()){
            return;
        }

        acquirePartialLock();
    }

    public final void acquireTimeoutLock() {
        synchronized (this.syncLock) {
            releaseRequested = false;
        }
        // The partial lock is dropped even when keepAwake is false, which leaves no lock held.
        if (partialWakeLock != null) {
        	releaseLock(partialWakeLock);
        }
        if(keepAwake){
	        try {
	            if (timeoutWakeLock == null) {
	                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	                // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness as well as
	                // the CPU, and it is acquired with no timeout.
	                timeoutWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "cputo");
	            }
	            if(null != timeoutWakeLock){
	                if (timeoutWakeLock.isHeld()) {
	                    return;
	                } else{
	                	// 使用 WakeLock, acquire() 之前必须调用 isHeld()
	                    timeoutWakeLock.acquire();
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
        }
    }

    @SuppressLint("InvalidWakeLockTag")
	public final void acquirePartialLock() {
        try {
            if (partialWakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cpubg");
            }
            if(null != partialWakeLock){
	            if (partialWakeLock.isHeld()) {
	            } else{
	            	// 使用 WakeLock, acquire() 之前必须调用 isHeld()
	                partialWakeLock.acquire();
	            }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Accepts null and releases only a held lock, since release on an unheld reference-counted
     * lock throws; other exceptions are printed and ignored.
     */
    public static void releaseLock(PowerManager.WakeLock wakeLock) {
        try {
            if (wakeLock != null) {
            	// 使用 WakeLock, release() 之前必须调用 isHeld()
                if (wakeLock.isHeld())
                    wakeLock.release();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
