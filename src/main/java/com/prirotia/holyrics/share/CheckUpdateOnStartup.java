/*
 * Runs a startup check on a background task that downloads the shared data package from the remote
 * service and applies it locally when it has changed. The worker first checks the update-on-start
 * setting, a three-minute throttle and a hash comparison. It then downloads with retries and
 * requires that enough of the downloaded lyrics already exist locally. Only then does it record
 * the new hash and connection time. Applying the files, triggering a sync and reloading the
 * fragments run in a second task that shows a popup and ends with a success toast.
 */
package com.prirotia.holyrics.share;

import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.pojo.MyAsyncTask;
import com.prirotia.holyrics.model.pojo.Result;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.Utils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class CheckUpdateOnStartup {

    /**
     * Hands the whole check to a MyAsyncTask whose callback ignores the result, so the caller gets
     * no outcome back.
     */
    public static void check(final MainActivity mainActivity) {
        new MyAsyncTask<Void, Void>() {
            @Override
            public Void doInBackground(Void p) throws Exception {
                check_private(mainActivity);
                return null;
            }

            @Override
            public void callback(Result<Void> result) {

            }
        }.run();
    }

    private static void check_private(final MainActivity mainActivity) {
        try {
            if(!Sets.UPDATE_ON_START.is()) return;
            // Skips the check if the last recorded connection was at most three minutes (180000
            // ms) ago.
            if(Utils.timeElapsed(Sets.UPDATE_ON_START_DATETIME_LAST_CONN.getLong()) <= TimeUnit.MINUTES.toMillis(3)) return;
            String hash = SharePHP.getUpdateHash(mainActivity);
            if(StrUtils.isNullOrBlankOrEmptyFast(hash)) return;
            // An unchanged hash, compared ignoring case, means there is nothing new to fetch.
            if(hash.equalsIgnoreCase(Sets.UPDATE_HASH.getString())) return;
            Result<ShareFilesApp> t = null;
            String error_connection = mainActivity.getString(R.string.msg_failed_connection);
            // Makes up to four download attempts, sleeping 2, 4, 4 then 8 seconds after each one.
            // Only the connection-failure message is retried; success or any other error ends the
            // loop.
            final int[] wait = {2000, 4000, 4000, 8000};
            for(int i = 0; i < wait.length; i++) {
                t = SharePHP.downloadV2(mainActivity);
                if(t.isOk() || !error_connection.equalsIgnoreCase(t.err.getMessage())) {
                    break;
                }
                Utils.sleep(wait[i]);
            }
            if(t.isError()) return;
            // Counts downloaded lyrics whose IDs already exist locally, stopping at 12. With 11 or
            // fewer, update-on-start is switched off and nothing is applied.
            int count = 0;
            Set<Long> ids = MusicController.getIDs();
            final ShareFilesApp finalFiles = t.t;
            List<Music> musics =  finalFiles.getMusics(mainActivity);
            for(Music l : musics) {
                if(ids.contains(l.getId())) {
                    count++;
                    if(count >= 12) break;
                }
            }
            if(count < 12) {
                Sets.UPDATE_ON_START.set(false);
                return;
            }
            // Recording the hash and time here means the next startup's throttle and hash checks
            // skip this package.
            Sets.UPDATE_HASH.set(hash);
            Sets.UPDATE_ON_START_DATETIME_LAST_CONN.set(System.currentTimeMillis());
            new MyAsyncTask<Void, Void>() {
                @Override
                public Void doInBackground(Void v) throws Exception {
                    // Set before ScheduleSync.sync, whose pass returns early unless this flag is
                    // on.
                    Sets.UPDATED_FROM_WEB.set(true);
                    finalFiles.loadFiles(mainActivity);
                    ScheduleSync.sync();
                    Utils.loadAll(mainActivity, false);
                    mainActivity.updateAllFragments();
                    return null;
                }

                @Override
                public void callback(Result<Void> t) {
                    PopUpFactory.toast(mainActivity, R.string.msg_update_success);
                }
            }.runPopup(mainActivity);
        } catch(Exception e) {
        }
    }

}
