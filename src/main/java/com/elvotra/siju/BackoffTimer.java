/*
 * Delays runs of a task and lengthens the delay when schedule() is called again soon after. At
 * most one timer task is pending at a time, so extra calls while one is waiting only adjust the
 * delay. When the timer fires, the work is posted to the Handler, which clears the pending task
 * and runs the task unless it was cancelled. Every instance built through the public constructor
 * shares one static Timer thread.
 */
package com.elvotra.siju;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class BackoffTimer {
    private final Handler handler;
    private final Clock clock;
    private final String name;
    private final int minDelay;
    private final int maxDelay;
    private long lastRunTime;
    private int currentDelay;
    private final Runnable task;
    private static Timer sharedTimer = new Timer();

    private final Timer timer;
    private CancellableTask pendingTask;

    public BackoffTimer(String name, Runnable task, Handler handler, int minDelay,
                        int maxDelay) {
        this(name, task, handler, minDelay, maxDelay, Clock.instance, sharedTimer);
    }

    private BackoffTimer(String name, Runnable task, Handler handler, int minDelay, int maxDelay,
                         Clock clock, Timer timer) {
        // A maximum below the minimum throws; equal values give a fixed delay.
        if (maxDelay < minDelay)
        {
            throw new IllegalArgumentException();
        }


        this.name = name;
        this.task = task;
        this.clock = clock;
        this.timer = timer;
        this.handler = handler;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;

        currentDelay = this.minDelay;

    }

    private boolean hasPendingTask() {
        return pendingTask != null;
    }

    private void updateDelay() {
        long now = clock.now();

        // Worked example with min 100 and max 1000: the first call resets to 100. Further calls,
        // each within 500 ms of the last, give 200, 400, 800, then 1600 capped to 1000. A gap of
        // more than 500 ms drops the delay back to 100.
        if (now - lastRunTime > 500) {
            //Resets the currentDelay value if the previous cycle was run more than 500 ms ago
            currentDelay = minDelay;
        } else if ((currentDelay *= 2) >= maxDelay) {
            currentDelay = maxDelay;
        }

        // The time of this call, not of the task's run, is what the next call measures against.
        lastRunTime = now;
    }

    public void schedule() {
        updateDelay();

        // While a task is pending, the new delay is computed but the pending task keeps its
        // original delay.
        if (!hasPendingTask()) {
            pendingTask = new CancellableTask();
            timer.schedule(pendingTask, currentDelay);


        }
    }

    private class CancellableTask extends TimerTask {
        private boolean cancelled;

        @Override
        public boolean cancel() {
            // The flag is needed because the timer may already have posted the completion to the
            // Handler; that completion checks the flag and skips the task.
            this.cancelled = true;
            return super.cancel();
        }

        @Override
        public void run() {
            // The timer thread only posts, so the task itself always runs on the Handler's thread.
            handler.post(new CompletionRunnable());
        }

        private class CompletionRunnable implements Runnable {
            @Override
            public void run() {
                // Cleared before the task runs, so a schedule() made by the task itself creates a
                // new pending task.
                pendingTask = null;
                if (!cancelled) {
                    task.run();
                }
            }
        }
    }
}
