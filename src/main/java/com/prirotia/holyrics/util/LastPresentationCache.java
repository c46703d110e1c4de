/*
 * Holds static, volatile state about the last presentation (ID, paragraphs, selection, blank and
 * black flags) that any thread can read. start schedules a MyThread task with a 2000 ms delay that
 * asks the server whether that presentation can still be controlled, and records the answer in
 * AVAILABLE. resume opens LyricsRemoteControlActivity with a resume extra.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.prirotia.holyrics.activity.LyricsRemoteControlActivity;
import com.prirotia.holyrics.model.pojo.ParagraphApp;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;

import java.util.ArrayList;
import java.util.List;

public class LastPresentationCache {

    /**
     * A value of 0 or less means there is no presentation to check; -1 is the starting value.
     */
    public static volatile long ID = -1;

    public volatile static List<ParagraphApp> PARAGRAPHS = new ArrayList<>();

    public volatile static int SELECTED_INDEX = 0;

    public volatile static boolean BLANK = false;

    public volatile static boolean BLACK = false;

    public volatile static boolean AVAILABLE;

    /**
     * Set to false when the server replies "closed", which stops the checks until it is set true
     * again.
     */
    public static volatile boolean CHECK_AVAILABILITY;

    /**
     * Set before the background request and cleared in its finally block, so a tick that finds it
     * true skips the check instead of starting a second request.
     */
    private static volatile boolean RUNNING = false;

    public static void start() {
        MyThread.schedule(new MyThread.IScheduleThreadTask() {
            @Override
            public void run() {
                // The disabled-check and no-ID cases both set AVAILABLE to false without
                // contacting the server.
                if (!CHECK_AVAILABILITY) {
                    LastPresentationCache.AVAILABLE = false;
                    return;
                }
                if (ID <= 0) {
                    LastPresentationCache.AVAILABLE = false;
                    return;
                }
                if (RUNNING) {
                    return;
                }
                RUNNING = true;
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... p) {
                        try {
                            // Sends only the ID; a reply of ok means the presentation still
                            // accepts remote control.
                            String json = Pack.create().put("id", ID).toJSon();
                            Pack pack = Pack.create(HolyricsWS.getInstance(App.getContext()).changeRemoteControlIndex_fastTest(json));
                            if (pack.isOk()) {
                                LastPresentationCache.AVAILABLE = true;
                                return null;
                            }
                            String error = pack.error();
                            // Only the "closed" error changes any state. Other errors and
                            // exceptions, such as a null error string, leave AVAILABLE as it was.
                            if (error.equals("closed")) {
                                LastPresentationCache.CHECK_AVAILABILITY = false;
                                LastPresentationCache.AVAILABLE = false;
                            }
                        } catch (Exception e) {

                        } finally {
                            RUNNING = false;
                        }
                        return null;
                    }
                }.execute();
            }

            @Override
            public boolean isAlive() {
                // Returns true on every call, so the task is never reported as finished.
                return true;
            }

            @Override
            public int getDelay() {
                return 2_000;
            }
        });
    }

    public static void resume(Context context) {
        Intent intent = new Intent(context, LyricsRemoteControlActivity.class);
        intent.putExtra("resume", true);
        context.startActivity(intent);
    }
}
