/*
 * Runs doInBackground on a shared thread pool and delivers a Result to callback on the main
 * thread, optionally behind a waiting popup. runPopup stores the context, popup flag and delay on
 * the instance before calling run, and run reads them when the pool thread starts. The popup is
 * created and shown through the main Handler, and its dismissal is posted after doInBackground
 * returns or throws. setProgress forwards values to onSetProgress on the main thread.
 */
package com.prirotia.holyrics.model.pojo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.PopUpWaitingDelay;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class MyAsyncTask<I, O> {

    /**
     * The queue is unbounded, so this pool never grows beyond its five core threads; extra tasks
     * wait in the queue.
     */
    private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * runPopup sets these and nothing clears them, so a later run() on the same instance still
     * shows a popup.
     */
    private transient boolean popup;

    private transient Context context;

    private transient int popupDelay;

    public final void run(I param) {
        THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean popupInternal = popup;
                // A one-slot array lets the main-thread lambdas store the dialog and read it back
                // later.
                ProgressDialog[] progress = new ProgressDialog[]{null};
                try {
                    if (popupInternal) {
                        HANDLER.post(() -> {
                            progress[0] = createPopup(context, popupDelay);
                            if (progress[0] == null) {
                                return;
                            }
                            String title = getPopupTitle();
                            if (title != null) {
                                progress[0].setMessage(title);
                            }
                            progress[0].show();
                        });
                    }
                    O result = doInBackground(param);
                    if (popupInternal) {
                        // Posted after the show post on the same main queue, so progress[0] is
                        // already set when this runs; the dismiss itself is posted once more
                        // behind it.
                        HANDLER.post(() -> {
                            if (progress[0] != null) {
                                HANDLER.post(progress[0]::dismiss);
                            }
                        });
                    }
                    HANDLER.post(() -> callback(Result.ok(result)));
                } catch (Exception | Error e) {
                    if (popupInternal) {
                        HANDLER.post(() -> {
                            if (progress[0] != null) {
                                HANDLER.post(progress[0]::dismiss);
                            }
                        });
                    }
                    HANDLER.post(() -> callback(Result.error(e)));
                }
            }
        });
    }

    /**
     * A positive delay builds a PopUpWaitingDelay, otherwise a PopUpWaiting with an empty back
     * handler. If construction throws, this returns null and run skips both show and dismiss.
     */
    private static ProgressDialog createPopup(Context context, int delay) {
        try {
            ProgressDialog popup;
            if (delay > 0) {
                popup = new PopUpWaitingDelay(context, delay);
            } else {
                popup = new PopUpWaiting(context) {
                    @Override
                    public void onKeyCodeBackPressed() {
                    }
                };
            }
            return popup;
        } catch (Exception | Error e) {
            return null;
        }
    }

    public final void run() {
        run(null);
    }

    public final void runPopup(Context context, int delay, I param) {
        this.context = context;
        popup = true;
        popupDelay = delay;
        run(param);
    }

    public final void runPopup(Context context, I param) {
        runPopup(context, 0, param);
    }

    public final void runPopup(Context context) {
        runPopup(context, 0, null);
    }

    public abstract O doInBackground(I param) throws Exception;

    public abstract void callback(Result<O> result);

    public void setProgress(int i) {
        // Can be called from doInBackground; posting moves onSetProgress to the main thread.
        HANDLER.post(() -> onSetProgress(i));
    }

    protected String getPopupTitle() {
        return null;
    }

    public void onSetProgress(int i) {
    }
}
