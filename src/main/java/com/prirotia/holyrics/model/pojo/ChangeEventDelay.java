/*
 * Debounces events: each fire restarts a countdown, and once the countdown runs out without a new
 * fire, the listener is triggered once with the most recent event.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.util.Utils;

public class ChangeEventDelay<T> {

    /**
     * Latest event passed to fire; earlier ones are overwritten and never delivered.
     */
    private T evt;

    private final Runnable runnable;
    private final long timeSleep;
    /**
     * Remaining wait, or -1 while no countdown task is running; it is read and written under
     * synchronized(this).
     */
    private long timeRun = -1;

    public ChangeEventDelay(long timeSleep, boolean hasPriority, Listener<T> onChange) {
        this.timeSleep = timeSleep;
        // Counts timeRun down in steps of 50, the Utils.sleep amount, so waits round up: a
        // timeSleep of 120 ends after three steps, going 120, 70, 20, then -30.
        this.runnable = () -> {
            T current;
            synchronized (this) {
                timeRun = timeSleep;
            }
            while (true) {
                synchronized (this) {
                    if (timeRun <= 0) {
                        // Resetting to -1 before the trigger lets a fire during the listener start
                        // a fresh countdown instead of extending this finished one.
                        timeRun = -1;
                        current = evt;
                        break;
                    }
                }
                Utils.sleep(50);
                synchronized (this) {
                    timeRun -= 50;
                }
            }
            // hasPriority chooses whether the listener runs through an AsyncTaskEventDelay or
            // through Utils.run.
            if (hasPriority) {
                new AsyncTaskEventDelay(() -> {
                    onChange.trigger(current);
                }).run();
            } else {
                Utils.run(() -> {
                    onChange.trigger(current);
                });
            }
        };
    }

    public ChangeEventDelay(long timeSleep, Listener<T> onChange) {
        this(timeSleep, false, onChange);
    }

    public void fire(T evt) {
        this.evt = evt;
        synchronized (this) {
            // Only the first fire in an idle period starts a task; later fires just reset timeRun,
            // which restarts the wait.
            if (timeRun < 0) {
                timeRun = timeSleep;
                new MyAsyncTask<Void, Void>() {
                    @Override
                    public Void doInBackground(Void value) throws Exception {
                        runnable.run();
                        return null;
                    }

                    @Override
                    public void callback(Result<Void> result) {
                    }
                }.run();
            } else {
                timeRun = timeSleep;
            }
        }
    }

    public void fire() {
        fire(null);
    }

    @FunctionalInterface
    public static interface Listener<T> {

        public void trigger(T evt);
    }

}
