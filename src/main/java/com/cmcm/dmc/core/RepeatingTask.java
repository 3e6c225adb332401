/*
 * Runs a Runnable repeatedly on a Handler. schedule posts a shared repeater that runs the task,
 * counts the run, and reposts itself every intervalMillis until maxRuns is reached. The task field
 * doubles as the scheduled flag, so both cancel and completion clear it.
 */
package com.cmcm.dmc.core;

import android.os.Handler;

/**
 * 重复执行的定时器
 */
public final class RepeatingTask {
    int maxRuns;
    int runCount;
    Runnable task;
    public long intervalMillis;
    Handler handler;
    Runnable repeater;

    private RepeatingTask() {
        // new Handler() binds to the current thread's Looper, so this constructor needs a thread
        // that has one.
        this(Integer.MAX_VALUE, new Handler());
    }

    public RepeatingTask(final Handler handler) {
        this(Integer.MAX_VALUE, handler);
    }

    /**
     * @param maxRuns  至少执行一次
     */
    public RepeatingTask(final int maxRuns, final Handler handler) {
        // Values below 1 become 1; the Integer.MAX_VALUE used by the other constructors makes
        // repetition effectively unbounded.
        this.maxRuns = Math.max(1, maxRuns);
        this.handler = handler;
    }

    private boolean isScheduled() {
        return this.task != null;
    }
    public final void schedule(final Runnable task, final long delayMillis) {
        // Cancelling first means a reschedule replaces the previous task rather than running
        // beside it, and runCount restarts at 0.
        cancel();
        this.task = task;
        this.runCount = 0;
        this.intervalMillis = delayMillis;
        // The repeater is built once and reused, so removeCallbacks in cancel matches every post.
        if(repeater == null) {
            repeater = new Runnable() {
                @Override
                public void run() {
                    // The null check makes a repeater that runs after task was cleared do nothing.
                    if(RepeatingTask.this.task != null) {
                        RepeatingTask.this.task.run();
                        runCount++;
                        // With maxRuns 3 and a 1000 ms delay, the task runs at about 1, 2 and 3
                        // seconds, then task is cleared.
                        if(runCount < maxRuns) {
                            try {
                                handler.postDelayed(repeater, intervalMillis);
                            } catch(Exception e) {
                            }
                        } else {
                            RepeatingTask.this.task = null;
                        }
                    }
                }
            };
        }
        handler.postDelayed(repeater, this.intervalMillis);
    }

    public final void cancel() {
        // When the task has already finished, task is null and nothing is removed.
        if(isScheduled()) {
            task = null;
            try {
                this.handler.removeCallbacks(this.repeater);
            } catch (Exception e) {
            }
        }
    }
}
