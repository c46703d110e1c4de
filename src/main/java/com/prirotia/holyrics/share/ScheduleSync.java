/*
 * Pulls incremental lyric and schedule changes from the remote service and merges them into local
 * data. init registers a recurring background task once, and that task syncs only while
 * update-on-start is on. sync runs one pass on demand; the volatile RUNNING flag drops requests
 * that arrive while a pass is in flight. Each pass needs realtime sync enabled online, a prior web
 * update and stored credentials. It resumes from the saved offset time and stores the response's
 * time as the new offset.
 */
package com.prirotia.holyrics.share;

import android.content.Context;

import com.prirotia.holyrics.model.pojo.OnlineSettings;
import com.prirotia.holyrics.model.pojo.Result;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.Utils;

public class ScheduleSync {

    private static boolean INIT = false;
    private static volatile boolean RUNNING = false;

    public static synchronized void init() {
        if(INIT) {
            return;
        }
        INIT = true;
        MyThread.scheduleBackground(new MyThread.IScheduleThreadTask() {
            @Override
            public void run() {
                if(!Sets.UPDATE_ON_START.is()) {
                    return;
                }
                sync_private();
            }

            @Override
            public int getDelay() {
                return 3*60*1000;
            }

            @Override
            public boolean isAlive() {
                return true;
            }

        });
    }

    public static synchronized void sync() {
        if(RUNNING) {
            return;
        }
        RUNNING = true;
        MyThread.runLater("ScheduleSync", () -> {
            try {
                sync_private();
            } catch(Exception | Error e) {
            } finally {
                // Cleared in finally, so a pass that throws does not leave RUNNING set and block
                // every later sync.
                RUNNING = false;
            }
        });
    }

    private static void sync_private() {
        if(!OnlineSettings.get().isRealtimeSyncEnabled()) return;
        if(!Sets.UPDATED_FROM_WEB.is()) return;
        Context context = App.getContext();
        String username = ShareUtils.getUsername(context);
        if(!StrUtils.accept(username)) return;
        String accessKey = ShareUtils.getAccessKey(context);
        if(!StrUtils.accept(accessKey)) return;
        final String lastDateTime = Sets.SHARE_SYNC_OFFSET_DATETIME.getString();
        Result<ShareFilesSync> result = null;
        // Makes up to ten attempts. A result whose error text contains a socket timeout or unknown
        // host is retried at once, while a thrown exception waits three seconds before the next
        // try.
        for(int i = 0; i < 10; i++) {
            try {
                result = SharePHP.downloadSync(context, Utils.longOrElse(lastDateTime, 0L));
                if(result.isOk()) {
                    break;
                }
                // only network timeouts and unknown hosts are retried
                String err = String.valueOf(result.err).toLowerCase();
                if(!err.contains("sockettimeout") && !err.contains("unknownhost")) {
                    break;
                }
            } catch(Exception e) {
                Utils.sleep(3000);
            }
        }
        final ShareFilesSync response = (result == null || result.isError()) ? null : result.t;
        // A response time below 1000 counts as invalid, so nothing is applied and the offset stays
        // put. Saving the offset first means the next pass asks only for later changes.
        if(response == null || response.datetime < 1000) return;
        Sets.SHARE_SYNC_OFFSET_DATETIME.set(Long.toString(response.datetime));
        ShareFilesSyncUtils.update(context, response);
    }

}
