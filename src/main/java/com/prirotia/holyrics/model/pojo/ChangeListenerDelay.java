/*
 * Debounces change notifications that carry no payload: fireChange restarts a countdown, and when
 * the countdown expires the listener is called once with this instance. The countdown runs inside
 * a task handed to MyThread.scheduleBackground.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.Utils;

public class ChangeListenerDelay {

    private final Runnable runnable;
    private final long timeSleep;
    /**
     * -1 means idle; otherwise it holds the time left, decremented by 50 per Utils.sleep step
     * under the instance lock.
     */
    private long timeRun = -1;

    public ChangeListenerDelay(long timeSleep, IChangeListenerDelay onChange) {
        this.timeSleep = timeSleep;
        this.runnable = () -> {
            synchronized (ChangeListenerDelay.this) {
                timeRun = timeSleep;
            }
            while (true) {
                synchronized (ChangeListenerDelay.this) {
                    if (timeRun <= 0) {
                        // Marking the state idle before calling the listener means a fireChange
                        // from inside the listener schedules a new round.
                        timeRun = -1;
                        break;
                    }
                }
                Utils.sleep(50);
                synchronized (ChangeListenerDelay.this) {
                    timeRun -= 50;
                }
            }
            // timeRun is already -1 here, so a listener that throws does not block later rounds;
            // its exception is dropped.
            try {
                onChange.trigger(this);
            } catch (Exception ex) {
            }
        };
    }

    public void fireChange() {
        synchronized (ChangeListenerDelay.this) {
            // Later calls during a countdown only reset timeRun, pushing the trigger back by a
            // full timeSleep.
            if (timeRun < 0) {
                timeRun = timeSleep;
                MyThread.scheduleBackground(new MyThread.IScheduleThreadTask() {

                    private boolean stop;

                    @Override
                    public boolean isAlive() {
                        return !stop;
                    }

                    @Override
                    public void run() {
                        // The task flags itself stopped as it starts, so isAlive reports false
                        // after its first run.
                        stop = true;
                        Utils.safeException(runnable);
                    }

                    @Override
                    public int getDelay() {
                        return 50;
                    }

                });
            } else {
                timeRun = timeSleep;
            }
        }
    }

    public static interface IChangeListenerDelay {

        public void trigger(ChangeListenerDelay source);
    }

}
