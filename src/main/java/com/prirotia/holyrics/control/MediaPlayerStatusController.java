/*
 * Polls the media player status from the Holyrics web service and passes the result to registered
 * screens. The first addCallback starts a single background task. Each tick collects the alive,
 * visible callbacks, uses the first one's activity as the context, sends an encrypted "vlcStatus"
 * request, and turns the reply into either a status change or a fresh info Pack. Results are
 * delivered on each activity's UI thread. STATUS and INFO keep the last values so a newly added
 * callback gets them at once, and NOT_FOUND is only applied after repeated misses.
 */
package com.prirotia.holyrics.control;

import android.app.Activity;
import android.content.Context;

import com.prirotia.holyrics.model.EnumStatusWS;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.ConnectionFailedException;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayerStatusController {

    /**
     * Written from the UI thread by addCallback and pruned by the polling task, so every access
     * synchronizes on this list.
     */
    private static final List<ICallback> CALLBACKS = new ArrayList<>();
    private static EnumStatusWS STATUS = EnumStatusWS.NOT_FOUND;
    /**
     * Last successful status Pack; null until the first good reply.
     */
    private static Pack INFO = null;

    private static boolean STARTED = false;

    /**
     * The STARTED check-and-set runs under the class lock, so concurrent addCallback calls
     * schedule at most one task; the scheduling itself happens outside the lock.
     */
    private static void init() {
        synchronized (MediaPlayerStatusController.class) {
            if (STARTED) {
                return;
            }
            STARTED = true;
        }
        /*
         * Only 1 loop for all.
         */
        MyThread.scheduleBackground(new MyThread.IScheduleThreadTask() {
            @Override
            public int getDelay() {
                return 500;
            }

            @Override
            public boolean isAlive() {
                // Never reports dead, so the task keeps being scheduled even while no screen is
                // registered.
                return true;
            }

            @Override
            public void run() {
                List<ICallback> activityList = getActiveCallbacks();
                // With no visible screen there is no context to use and nobody to update, so the
                // tick does nothing.
                if (activityList.isEmpty()) { // There's no activity
                    return;
                }
                Context context = activityList.get(0).getActivity();
                updatedInfoCallback(context, getUpdatedInfo(context), activityList);
            }
        });
    }

    /**
     * Removes dead callbacks from CALLBACKS in place and returns only the visible ones. An
     * exception is swallowed, and whatever was collected so far is returned.
     */
    private static List<ICallback> getActiveCallbacks() {
        List<ICallback> list = new ArrayList<>();
        try {
            synchronized (CALLBACKS) {
                for (int i = 0; i < CALLBACKS.size(); i++) {
                    ICallback activity = CALLBACKS.get(i);
                    if (!activity.isAlive()) {
                        CALLBACKS.remove(i);
                        // Steps back after the removal so the element that shifted into index i is
                        // not skipped.
                        i--;
                    } else if (activity.isVisible()) {
                        list.add(activity);
                    }
                }
            }
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Never throws. A failed connection becomes a not-ok pack with error "failed", and any other
     * exception becomes "exception"; updatedInfoCallback maps both to statuses.
     */
    private static String getUpdatedInfo(Context context) {
        String password = WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(context);
        try {
            String connect = Pack.create(true)
                    .put("password", WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(context))
                    .put("request", "vlcStatus")
                    .encrypt(password)
                    .toJSon();
            // 500 is passed as the second argument of webService for this request.
            return HolyricsWS.getInstance(context).webService(connect, 500);
        } catch (ConnectionFailedException ex) {
            return Pack.create(false, "failed")
                    .encrypt(password)
                    .toJSon();
        } catch (Exception ex) {
            return Pack.create(false, "exception")
                    .encrypt(password)
                    .toJSon();
        }
    }

    /**
     * An outer not-ok pack gives NOT_FOUND for "failed" and INVALID_PASSWORD for any other error.
     * A pack that cannot be decrypted gives NOT_FOUND. An inner "failed" gives NOT_FOUND,
     * "invalid_password" or "exception" give INVALID_PASSWORD, and other inner errors leave the
     * status as it is. Exceptions are swallowed.
     */
    private static void updatedInfoCallback(Context context, String connect, List<ICallback> activityList) {
        try {
            Pack packResult = Pack.create(connect);
            if (!packResult.isOk()) {
                switch (packResult.error()) {
                    case "failed":
                        updateStatus(context, EnumStatusWS.NOT_FOUND, activityList);
                        break;
                    default:
                        updateStatus(context, EnumStatusWS.INVALID_PASSWORD, activityList);
                        break;
                }
                return;
            }
            Pack pack = Pack.createDecrypt(packResult, WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(context));
            if (pack == null) {
                updateStatus(context, EnumStatusWS.NOT_FOUND, activityList);
                return;
            }
            if (!pack.isOk()) {
                switch (pack.error()) {
                    case "failed":
                        updateStatus(context, EnumStatusWS.NOT_FOUND, activityList);
                        break;
                    case "invalid_password":
                    case "exception":
                        updateStatus(context, EnumStatusWS.INVALID_PASSWORD, activityList);
                        break;
                }
                return;
            }
            // Cached before delivery so that a callback added later still receives it from
            // addCallback.
            INFO = pack;
            for (int i = 0; i < activityList.size(); i++) {
                final ICallback ac = activityList.get(i);
                ac.getActivity().runOnUiThread(() -> {
                    ac.callback(pack);
                });
            }
            updateStatus(context, EnumStatusWS.CONNECTED, activityList);
        } catch (Exception ex) {
        }
    }

    private static long LAST_SEARCH_IP = 0;
    private static int ACCUMULATED_NOT_FOUND = 0;

    /**
     * static synchronized locks the class object, the same lock init uses for STARTED, so status
     * updates never interleave.
     */
    private static synchronized void updateStatus(Context context, EnumStatusWS status, List<ICallback> activityList) {
        // While the current STATUS is not found, an IP search starts at most once every 15000 ms.
        // LAST_SEARCH_IP starts at 0, so the first such update searches at once.
        if (STATUS.isNotFound() && Math.abs(System.currentTimeMillis() - LAST_SEARCH_IP) > 15000) {
            LAST_SEARCH_IP = System.currentTimeMillis();
            WebServiceUtils.searchHolyricsIP(context);
        }
        // Not-found results are absorbed until the fifth one. From a counter of 0, calls one to
        // four raise it to 1 through 4 and return; the fifth raises it to 5 and NOT_FOUND is
        // applied. Only CONNECTED resets the counter.
        if (status.isNotFound() && ++ACCUMULATED_NOT_FOUND <= 4) {
            return;
        }
        if (status.isConnected()) {
            ACCUMULATED_NOT_FOUND = 0;
        }
        STATUS = status;
        for (int i = 0; i < activityList.size(); i++) {
            final ICallback ac = activityList.get(i);
            ac.getActivity().runOnUiThread(() -> {
                ac.callback(status);
            });
        }
    }

    /**
     * init schedules only on the first call. Registration and the first delivery of STATUS and any
     * cached INFO run on the UI thread, so a new screen is filled without waiting for the next
     * poll.
     */
    public static void addCallback(ICallback callback) {
        init();
        Utils.runOnUIThread(() -> {
            synchronized (CALLBACKS) {
                CALLBACKS.add(callback);
            }
            callback.callback(STATUS);
            if (INFO != null) {
                callback.callback(INFO);
            }
        });
    }

    /**
     * A false isAlive gets the entry removed on the next tick, and a false isVisible skips
     * delivery but keeps the entry registered. getActivity supplies both the UI thread for
     * delivery and the context for the request.
     */
    public interface ICallback {

        boolean isAlive();

        boolean isVisible();

        Activity getActivity();

        void callback(EnumStatusWS status);

        void callback(Pack pack);
    }
}
