/*
 * Singleton that keeps the requested flashlight state (off, always on, SOS, or level flicker) and
 * applies it through the FlashlightManager driver. setLightStatus records the new and previous
 * state, takes or releases a wake lock, and restarts the flicker Timer, whose TickTask feeds the
 * handler. It then runs a StatusCheckTask stamped with the request time. That task either sets the
 * torch directly or toggles the flashlight. notifyStateApplied then informs the callbacks
 * registered for other sources, the listener and the notification.
 */
package com.cmcm.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cmcm.flashlight.MoSecurityApplication;
import com.cmcm.flashlight.SosLightView;
import com.cmcm.flashlight.notification.NotificationHelper;
import com.cmcm.led.FlashlightManager;
import com.drarivik.kbatterydoctor.util.AppPreferences;

import java.util.HashMap;
import java.util.Timer;

public final class FlashlightController {
    public static enum FromType {
        FROM_TYPE_APP_UI, FROM_TYPE_NOTICE, FROM_TYPE_SHORTCUT, FROM_TYPE_WIDGET, FROM_TYPE_SPLASH;
    }
    
    public static interface ContextCallback {
        void onApply(Context ctx);
    }
    
    public static interface LightCallback {
        void onStopped();
        void onStatusSet();
    }

    /**
     * Created by the first getInstance call that gets a non-null context.
     */
    private static FlashlightController instance = null;
    public LightCallback callback;
    private FromType fromType;
    private Context context;
    private static final Object lock = new Object();
    /**
     * Read and written only under lock. A StatusCheckTask whose stamp no longer matches this value
     * was overtaken by a newer request and does nothing.
     */
    private long lastSetTime = 0;
    private long lastOnTime = 0;
    private long offDuration = 0;
    /**
     * While true, the first status check goes straight to toggle() and does not try setTorch
     * first.
     */
    private boolean firstRun = true;
    /**
     * Set true by notifyStateApplied and reset by each StatusCheckTask, so the toggle's onComplete
     * notifies only if nothing has notified since.
     */
    private boolean busy = false;
    /**
     * SOS tick period. A pattern entry of 6 ticks lasts 6 × 50 = 300 ms.
     */
    private static int sosRateMillis = 50;

    public FlashlightManager lightDriver = null;
    public LightState lightState = LightState.LIGHT_STATE_OFF;
    private LightState previousLightState = LightState.LIGHT_STATE_OFF;
    private Timer sosTimer;
    public static enum LightState {
        LIGHT_STATE_OFF, LIGHT_STATE_ON_ALWAY, LIGHT_STATE_ON_SOS_LEVEL_FLICKER, LIGHT_STATE_ON_SOS_FLICKER
    };

    public final boolean isFlashAvailable()
    {
        boolean ret = false;
        if(lightDriver != null)
        {
            ret = lightDriver.isAvailable();
        }
        return ret;
    }
    
    public HashMap<FromType, ContextCallback> callbacks = new HashMap<FromType, ContextCallback>();

    public FlashChangeListener flashListener;

    /**
     * If no instance exists yet and ctx is null, this returns null. The application context is
     * kept, so the singleton does not hold an Activity.
     */
    public static synchronized FlashlightController getInstance(final Context ctx) {
        if (FlashlightController.instance == null && ctx != null) {
            FlashlightController.instance = new FlashlightController(ctx.getApplicationContext());
            FlashlightController.instance.lightDriver = FlashlightManager.getInstance(ctx);
        }
        return FlashlightController.instance;
    }

    private FlashlightController(final Context ctx) {
        this.context = ctx;
    }
    
    public synchronized LightState getLightState() {
        return lightState;
    }
    
    /**
     * The steps run in order: store the state, reset the wake lock, restart the flicker, stamp the
     * time, and apply.
     */
    public synchronized void setLightStatus(LightState state, FromType fromType, LightCallback callback) {

        this.callback = callback;
        this.fromType = fromType;

        // isLightOff(false) reads this previous state to find on/off transitions in
        // notifyStateApplied.
        previousLightState = lightState;
        lightState = state;

        if (this.callback != null) {
            this.callback.onStatusSet();
        }

        // Any state other than off keeps a timed wake lock. Off lets the lock be released later.
        boolean lightOn = !isLightOff(true);
        try {
            if (lightOn) {
                lightDriver.wakeLockHolder.acquireTimeoutLock();
            } else {
                lightDriver.wakeLockHolder.releaseLater();
            }
        } catch (Exception e) {
            // ignored
        }
        // The running timer is always cancelled and the step counters cleared, so a new mode never
        // inherits the old pattern position.
        resetFlicker();

        if (isSosFlicker() || isSosLevelFlicker()) {
            resetFlicker();
            sosTimer = new Timer(true);
            TickTask task = new TickTask(this);
            // SOS uses the fixed 50 ms tick. Level flicker takes its period from SosLightView.
            int periodMillis = isSosFlicker() ? sosRateMillis
                    : SosLightView.getSosTimeRateMillseSecond();
            // With a delay of 0, the first tick fires at once, so flickering starts without
            // waiting a period.
            sosTimer.schedule(task, 0, periodMillis);
        }

        final long ts = System.currentTimeMillis();
        synchronized (FlashlightController.lock) {
            lastSetTime = ts;
        }
        if (isFlashAvailable()) {
            // The task runs on this thread with the stamp just written, so its check passes unless
            // lastSetTime changed in between.
            new StatusCheckTask(getSetTime()).run();

        }

    }

    public final void addCallback(FromType type, ContextCallback call) {
        // Only the first non-null callback for each source is kept, and later ones are ignored.
        if (!callbacks.containsKey(type) && call != null)
            callbacks.put(type, call);
    }

    private long getSetTime() {
        synchronized (FlashlightController.lock) {
            return lastSetTime;
        }
    }

    final class StatusCheckTask implements Runnable {
        public long scheduledTime;

        public StatusCheckTask(final long scheduleTime) {
            scheduledTime = scheduleTime;
        }

        @Override
        public final void run() {
            // A stale task exits here without touching the light.
            if (getSetTime() == scheduledTime) {
                busy = false;

                try {
                    // Off releases the whole driver unless the request came from the app UI. In
                    // that case it falls through to setTorch(false).
                    if (LightState.LIGHT_STATE_OFF == lightState && FromType.FROM_TYPE_APP_UI != fromType) {

                        turnOff();
                        notifyStateApplied();
                        return;
                    }

                    boolean wasFirstRun = firstRun;
                    boolean needsStart = true;
                    // Flicker modes pass false here, and the handler ticks do the toggling. If
                    // setTorch returns false, the code falls back to toggle().
                    if (!wasFirstRun && lightDriver.setTorch(isAlwaysOn())) {
                        notifyStateApplied();
                        needsStart = false;
                    }

                    if (needsStart) {
                        firstRun = false;
                        com.cmcm.led.FlashlightController.ToggleCallback toggleCallback = new com.cmcm.led.FlashlightController.ToggleCallback() {

                            @Override
                            public final void onComplete() {
                                if (!busy) {
                                    notifyStateApplied();
                                }
                            }

                            @Override
                            public final void onCancel() {
                                // A cancelled toggle is reported as the light being off.
                                lightState = LightState.LIGHT_STATE_OFF;
                                notifyStateApplied();
                            }

                        };
                        lightDriver.getFlashlight().toggle(toggleCallback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Informs the other entry points, the listeners and the notification about the applied light state.
     */
    private void notifyStateApplied() {
        // Marks the state as reported, so a toggle onComplete that arrives later is ignored.
        busy = true;

        FromType currentType = fromType;
        // The source that made the request is skipped. Only the other entry points refresh.
        for (FromType type : callbacks.keySet()) {
            if (type != currentType)
                callbacks.get(type).onApply(context);
        }
        if (callback != null)
            callback.onStopped();

        // Example: previous ALWAY and next OFF gives turnedOff true, so the listener gets true.
        // Previous OFF and next SOS gives false. OFF to OFF fires nothing.
        boolean turnedOff = !isLightOff(false) && isLightOff(true);
        boolean turnedOn = isLightOff(false) && !isLightOff(true);
        if (turnedOff || turnedOn) {
            if (flashListener != null)
                flashListener.onStateChanged(turnedOff);
        }

        if (lightState != LightState.LIGHT_STATE_OFF)
            lastOnTime = System.currentTimeMillis();
        else {
            offDuration = System.currentTimeMillis() - lastOnTime;

            // Example: lit at time t and turned off at t + 15000 ms. The off duration is 15000,
            // which exceeds 10000, so the usage timestamp is saved. An off within 10 s saves
            // nothing.
            if (10 * 1000 < offDuration) {
                AppPreferences.getInstance(
                        MoSecurityApplication.getInstance())
                        .putLong(
                                "last_used_light_timestamp",
                                System.currentTimeMillis());
            }
        }

        // The notification shows only while the light is on and the request came from outside the
        // app UI. Otherwise all notifications are cancelled.
        boolean shouldShow = !(lightState == LightState.LIGHT_STATE_OFF
                || FromType.FROM_TYPE_APP_UI == fromType);
        if (shouldShow) {
            NotificationHelper.getInstance().showNotification();
        } else {
            NotificationHelper.getInstance().notificationManager.cancelAll();
        }
    }

    public void turnOff() {
        // The error listener is cleared before the driver is released.
        lightDriver.setErrorListener(null);
        lightDriver.release();
        NotificationHelper.getInstance().notificationManager.cancelAll();
    }
    
    /**
     * Timer.cancel stops later ticks. The counters go back to the start of the SOS pattern with
     * the flash marked off.
     */
    private void resetFlicker() {
        if (sosTimer != null) {
            sosTimer.cancel();
            sosTimer = null;
        }

        currentFlickStep = 0;
        sosPatternIndex = 0;
        isFlashOn = false;
        sosPatternPending = false;
    }

    /**
     * The what value of the messages that TickTask sends.
     */
    static final int MESSAGE_TICK = 1024;

    // Number of timer ticks between flash toggles in the SOS pattern
    private int[] sosPattern = {
       6,4,6,4,
       6,12,18,12,18,12,18,12,
       6,4,6,4, 
       6,21};

    /**
     * Index into the 18-entry sosPattern. It wraps to 0 after the last entry, which lasts 21
     * ticks.
     */
    private int sosPatternIndex = 0;
    private int currentFlickStep = 0;
    private boolean isFlashOn = false;
    private boolean sosPatternPending = false;

    /**
     * In SOS mode the flash toggles once at the start of each pattern entry, and the following
     * ticks are counted until that entry ends. In level-flicker mode every tick toggles it.
     */
    Handler handler = new Handler() {
        // TickTask calls dispatchMessage, so this runs on the Timer thread and not through the
        // handler's message queue.
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MESSAGE_TICK) {
                if(isSosFlicker()) {
                    // The toggle happens once per pattern entry. sosPatternPending blocks further
                    // toggles until the entry's ticks are used up.
                    if(!sosPatternPending) {
                        if (isFlashOn) {
                            try {
                                // isFlashOn flips even when the driver is disabled, so the on/off
                                // alternation stays in step with the pattern.
                                if(lightDriver.isEnabled()) {
                                    lightDriver.setTorch(false);
                                }
                                isFlashOn = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                if(lightDriver.isEnabled()) {
                                    lightDriver.setTorch(true);
                                }
                                isFlashOn = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        sosPatternPending = true;
                    }
                    // For an entry of 6, the toggle happens on the first tick at step 0. Steps
                    // then count 0 to 5, and on the 6th tick the next entry starts, for 300 ms per
                    // entry.
                    if(currentFlickStep >= sosPattern[sosPatternIndex] - 1) {
                        currentFlickStep = 0;
                        sosPatternIndex = ++sosPatternIndex % sosPattern.length;
                        sosPatternPending = false;
                    } else {
                        currentFlickStep += 1;
                    }
                } else if (isSosLevelFlicker()) {
                    // Level flicker toggles on every tick of the SosLightView period.
                    isFlashOn = !isFlashOn;
                    lightDriver.setTorch(isFlashOn);
                }
            }
        }
    };
    
    public static interface FlashChangeListener
    {
        void onStateChanged(boolean turnedOff);
    }

    boolean flashStarted = false;

    public synchronized boolean isAlwaysOn() {
        return LightState.LIGHT_STATE_ON_ALWAY == lightState;
    }

    /**
     * true asks about the newly set state, and false about the state before it.
     */
    public synchronized boolean isLightOff(boolean isNextState) {
        boolean ret = false;

        if (isNextState)
            ret = LightState.LIGHT_STATE_OFF == lightState;
        else
            ret = LightState.LIGHT_STATE_OFF == previousLightState;

        return ret;
    }

    public synchronized boolean isSosFlicker() {
        return LightState.LIGHT_STATE_ON_SOS_FLICKER == lightState;
    }

    private synchronized boolean isSosLevelFlicker() {
        return LightState.LIGHT_STATE_ON_SOS_LEVEL_FLICKER == lightState;
    }

}
