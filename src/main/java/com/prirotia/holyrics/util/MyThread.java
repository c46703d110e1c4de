/*
 * Runs work in the background or after a delay. A dedicated HandlerThread looper runs delayed and
 * repeating tasks, and runLater queues work on single-thread executors, one default and one per
 * key, so tasks sharing a key run one at a time in submission order. Repeating tasks reschedule
 * themselves until isAlive returns false.
 */
package com.prirotia.holyrics.util;

import android.os.Handler;
import android.os.HandlerThread;

import com.prirotia.holyrics.model.pojo.MyAsyncTask;
import com.prirotia.holyrics.model.pojo.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyThread {

    private static final Map<String, ExecutorService> EXECUTOR_MAP = new HashMap<>();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    public static final Handler HANDLER_LAZY;
    private static final Object EXECUTOR_MAP_LOCK = new Object();

    static {
        final HandlerThread handlerThread = new HandlerThread("lazy");
        handlerThread.start();
        HANDLER_LAZY = new Handler(handlerThread.getLooper());
    }

    public interface IScheduleThreadTask extends Runnable {

        boolean isAlive();

        int getDelay();

    }

    /**
     * Runs the task on the lazy thread after getDelay milliseconds and reposts it after each run,
     * rereading the delay every cycle. An exception thrown by run is swallowed, so the cycle
     * continues until isAlive is false.
     */
    public static void schedule(IScheduleThreadTask call) {
        HANDLER_LAZY.postDelayed(() -> {
            if (!call.isAlive()) {
                return;
            }
            try {
                call.run();
            } catch (Exception ex) {

            }
            schedule(call);
        }, call.getDelay());
    }

    /**
     * Like schedule, but runs the task through MyAsyncTask and reposts only from its callback, so
     * runs of one task never overlap.
     */
    public static void scheduleBackground(IScheduleThreadTask call) {
        HANDLER_LAZY.postDelayed(() -> {
            if (!call.isAlive()) {
                return;
            }
            new MyAsyncTask<Void, Void>() {

                @Override
                public Void doInBackground(Void data) throws Exception {
                    call.run();
                    return null;
                }

                @Override
                public void callback(Result<Void> result) {
                    scheduleBackground(call);
                }
            }.run();

        }, call.getDelay());
    }

    /**
     * A null or "default" key uses the shared executor. Any other key gets its own executor on
     * first use, and this code never removes it from the map.
     */
    public static void runLater(String key, Runnable call) {
        if ((key == null) || "default".equals(key)) {
            EXECUTOR.submit(call);
            return;
        }
        try {
            ExecutorService executor;
            synchronized (EXECUTOR_MAP_LOCK) {
                executor = EXECUTOR_MAP.get(key);
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                    EXECUTOR_MAP.put(key, executor);
                }
            }
            executor.submit(call);
        } catch (Exception ex) {

        }
    }

    public static void runLater(Runnable call) {
        runLater(null, call);
    }
}
