/*
 * Polls a web service for chat messages, keeps a capped in-memory history, and pushes status
 * changes and new messages to registered listeners. start schedules a ticking task that calls
 * refresh roughly every ninth tick, or on the next tick after refreshNow; refresh runs one request
 * at a time in the background and feeds the reply to response. response records the connected
 * users and server chat info, parses new messages, advances lastDatetime to the newest one, may
 * post a system notification for the last message, and stores the batch before dispatching it.
 * Outgoing messages go through send, which retries once and then offers the user a resend or copy
 * dialog.
 */
package com.prirotia.holyrics.control;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.fragment.AppMessageFragment;
import com.prirotia.holyrics.model.AppMessage;
import com.prirotia.holyrics.model.EnumStatusWS;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.model.pojo.ChatServerInfo;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.BibleUtils;
import com.prirotia.holyrics.util.MyThread;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.ConnectionFailedException;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppMessageController {

    /**
     * Guards start so that repeated calls schedule only one polling task.
     */
    private static boolean started;

    /**
     * Shared history of received messages, always accessed under MESSAGES_LOCK; new listeners
     * receive a copy of it.
     */
    private static final List<AppMessage> MESSAGES = new ArrayList<>();
    private static final Object MESSAGES_LOCK = new Object();

    /**
     * Newline-separated names of connected users from the last successful reply; reset to empty on
     * any failed reply.
     */
    private static String USERS = "";

    private static final List<AppMessageListener> LISTENERS = new ArrayList<>();
    private static final Object LISTENERS_LOCK = new Object();

    /**
     * True while a refresh request is in flight, so ticks arriving meanwhile do nothing.
     */
    private static volatile boolean blockRefresh;

    /**
     * Set by refreshNow and consumed by the next tick of the polling task.
     */
    private static volatile boolean refreshNow;

    /**
     * Datetime of the newest message received so far, sent with each poll as "last-datetime".
     */
    private static volatile long lastDatetime;
    /**
     * Time of the first successful reply; stays 0 until then and is used to mute notifications
     * shortly after startup.
     */
    private static volatile long firstUpdateDatetime;

    public synchronized static void start() {
        if (started)
            return;
        started = true;
        // The task runs every 150 delay units and isAlive always returns true, so polling
        // continues for the life of the process.
        MyThread.schedule(new MyThread.IScheduleThreadTask() {

            private int count;

            @Override
            public void run() {
                count++;
                // count is incremented before the check, so without refreshNow a refresh happens
                // on every ninth tick: count goes 1 to 9, refreshes at 9 and restarts from 0.
                if (count > 8 || refreshNow) {
                    count = 0;
                    refreshNow = false;
                    refresh();
                }
            }

            @Override
            public int getDelay() {
                return 150;
            }

            @Override
            public boolean isAlive() {
                return true;
            }
        });
    }
    
    public static void refreshNow() {
        refreshNow = true;
    }

    private static void addSafeList(List<AppMessage> msgs) {
        synchronized (MESSAGES_LOCK) {
            // Once the history reaches 256 entries it is trimmed from the oldest end down to 204
            // before the new batch is appended, e.g. 256 entries lose 52 and the batch is added to
            // the remaining 204. A large batch can still push the size past 256 until the next
            // trim.
            if (MESSAGES.size() >= 256)
                while (MESSAGES.size() > 204)
                    MESSAGES.remove(0);
            MESSAGES.addAll(msgs);
        }
    }

    private static void refresh() {
        if (blockRefresh)
            return;
        // Cleared only in onPostExecute, after response has run, so at most one poll is
        // outstanding at a time.
        blockRefresh = true;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String response;
                try {
                    Pack send = Pack
                            .create(true)
                            .put("request", "appMessage")
                            .put("type", "receive")
                            .put("id", App.getID())
                            .put("name", Utils.getUsername(App.getContext()))
                            .put("last-datetime", lastDatetime);
                    AppAccess.fill(send);
                    String json = send.toJSon();
                    // The reply is parsed by response on the background thread; connection
                    // failures become error "failed" and any other exception error "exception", so
                    // response always receives a Pack.
                    response = HolyricsWS.getInstance(App.getContext()).webService(json, 500);
                } catch (ConnectionFailedException e) {
                    response = Pack.create(false, "failed").toJSon();
                } catch (Exception e) {
                    response = Pack.create(false, "exception").toJSon();
                }
                response(response);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                blockRefresh = false;
            }
        }.execute();
    }

    /**
     * Synchronized so replies are processed one at a time, keeping lastDatetime and the history in
     * step.
     */
    private synchronized static void response(String str) {
        try {
            Pack pack = Pack.create(str);
            if (!pack.isOk()) {
                USERS = "";
                // Only a connection failure starts a new server IP search and reports NOT_FOUND to
                // listeners; an "exception" reply just clears the users and returns.
                if (pack.error().equals("failed")) {
                    if (App.getContext() != null)
                        WebServiceUtils.searchHolyricsIP(App.getContext());
                    listenerForeach(new Consumer<AppMessageListener>() {
                        @Override
                        public void accept(AppMessageListener listener) {
                            listener.setStatus(EnumStatusWS.NOT_FOUND);
                        }
                    });
                }
                return;
            }

            // Recorded only once, on the first successful reply.
            if (firstUpdateDatetime <= 0)
                firstUpdateDatetime = System.currentTimeMillis();

            USERS = pack.getString("connected-users", "");

            AppAccess.response(pack);
            ChatServerInfo info = ChatServerInfo.get();
            info.setRegisterBytesID(pack.getString("register-bytes-id", ""));
            info.setVersion(pack.getInt("chat-version", 1));
            info.setFileTransferEnabled(pack.getBoolean("file-transfer-enabled"));

            // A missing "json" counts as an empty array. An element without datetime, userId, name
            // or message is skipped; the rest of the batch is still delivered.
            JsonArray array = new JsonParser().parse(pack.getString("json", "[]")).getAsJsonArray();
            final List<AppMessage> msgs = new ArrayList<>();
            for (JsonElement element : array) {
                try {
                    JsonObject obj = element.getAsJsonObject();
                    long datetime = obj.get("datetime").getAsLong();
                    String userId = obj.get("userId").getAsString();
                    String name = obj.get("name").getAsString();
                    String message = obj.get("message").getAsString();
                    JsonElement e = obj.get("extra");
                    String extra = e != null ? e.getAsString() : "";
                    msgs.add(AppMessage.create(datetime, userId, name, message, extra));
                    // lastDatetime keeps the largest datetime seen, whatever order the array is
                    // in.
                    if (lastDatetime < datetime)
                        lastDatetime = datetime;
                } catch (Exception ex) {
                }
            }
            // CONNECTED is dispatched on every successful reply, even when no messages arrived.
            listenerForeach(new Consumer<AppMessageListener>() {
                @Override
                public void accept(AppMessageListener listener) {
                    listener.setStatus(EnumStatusWS.CONNECTED);
                }
            });
            if (!msgs.isEmpty()) {
                // Only the last message of a batch can raise a notification; the batch is stored
                // before listeners are told about it.
                notification(msgs.get(msgs.size() - 1));
                addSafeList(msgs);
                listenerForeach(new Consumer<AppMessageListener>() {
                    @Override
                    public void accept(AppMessageListener listener) {
                        listener.add(msgs);
                    }
                });
            }
        } catch (Exception e) {}
    }

    public static boolean isNotificationEnabled(Context context) {
        return Utils.EnumKeyList.CHAT_NOTIFICATION.getBooleanKey(context, true);
    }

    private static void notification(final AppMessage msg) {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Context context = App.getContext();
                // No notification is shown before the first success, within 3000 ms after it,
                // without a context, while the chat fragment is visible, or for the user's own
                // message. With chat notifications turned off, a message that mentions the user's
                // name still notifies.
                if (firstUpdateDatetime <= 0
                        || Math.abs(System.currentTimeMillis() - firstUpdateDatetime) < 3000
                        || context == null
                        || AppMessageFragment.visible
                        || msg.isMyself()
                        || (!isNotificationEnabled(context) && !isToMe(context, msg)))
                    return;
                try {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setAction("goto-fragment");
                    intent.putExtra("fragment-id", R.id.nav_chat);
                    // The request code is the current time cast to int, giving each PendingIntent
                    // a fresh code.
                    PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);

                    Notification.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        builder = createNotificationBuilderSDK26(context, "holyrics_channel_01");
                    else
                        builder = createNotificationBuilder(context);
                    builder
                    .setContentTitle("Holyrics - Chat")
                    .setContentText(msg.name + ":\n" + msg.message)
                    .setStyle(new Notification.BigTextStyle().bigText(StringUtils.maxLength(msg.message, 92, true)))
                    .setSmallIcon(R.mipmap.ic_holyrics_icon)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{300, 300})
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The fixed id 1 makes each new chat notification replace the previous one;
                    // cancellNotification removes it by the same id.
                    notificationManager.notify(1, builder.build());
                } catch (Throwable t) {}
            }
        });
    }

    /**
     * Registers the high-importance channel before building; a failure creating the channel is
     * ignored and a builder for that channel is still returned.
     */
    public static Notification.Builder createNotificationBuilderSDK26(Context context, String channelId) {
        try {
            NotificationChannel mChannel = new NotificationChannel(channelId, "Holyrics - Chat", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        } catch (Throwable t) {}
        return new Notification.Builder(context, channelId).setChannelId(channelId);
    }

    public static Notification.Builder createNotificationBuilder(Context context) {
        return new Notification.Builder(context);
    }

    public static void cancellNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    /**
     * Matches when the user's name appears anywhere in the message text, ignoring case.
     */
    public static boolean isToMe(Context context, AppMessage msg) {
        return msg.message.toLowerCase().contains(Utils.getUsername(context).toLowerCase());
    }

    /**
     * The current history is copied into msgs before the listener is added. Holding LISTENERS_LOCK
     * across both steps means a batch stored after the copy is still delivered to the new
     * listener, because listenerForeach waits on this lock. LISTENERS_LOCK is always taken before
     * MESSAGES_LOCK.
     */
    public static void addListener(AppMessageListener listener, List<AppMessage> msgs) {
        synchronized (LISTENERS_LOCK) {
            synchronized (MESSAGES_LOCK) {
                msgs.addAll(MESSAGES);
            }
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(AppMessageListener listener) {
        synchronized (LISTENERS_LOCK) {
            LISTENERS.remove(listener);
        }
    }

    /**
     * Iterates under the lock but only posts one Runnable per listener through
     * Utils.runOnUIThread; the callbacks themselves run later.
     */
    private static void listenerForeach(final Consumer<AppMessageListener> consumer) {
        synchronized (LISTENERS_LOCK) {
            for (final AppMessageListener listener : LISTENERS)
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        consumer.accept(listener);
                    }
                });
        }
    }

    /**
     * isRepeat marks the automatic second attempt: the first failure resends once with isRepeat
     * true, and a second failure opens the error dialog. Success triggers refreshNow so the sent
     * message is fetched on the next tick.
     */
    private static void send(final Context context, final String message, final String extra, final boolean isRepeat) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    Pack send = Pack
                            .create(true)
                            .put("request", "appMessage")
                            .put("type", "send")
                            .put("lastDatetime", Long.MAX_VALUE)
                            .put("id", App.getID())
                            .put("name", Utils.getUsername(App.getContext()))
                            .put("message", message)
                            .put("extra", extra);
                    String json = send.toJSon();
                    return HolyricsWS.getInstance(App.getContext()).webService(json, 500);
                } catch (ConnectionFailedException e) {
                    return Pack.create(false, "failed").toJSon();
                } catch (Exception e) {
                    return Pack.create(false, "exception").toJSon();
                }
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                Pack pack = Pack.create(response);
                if (pack.isOk())
                    refreshNow();
                else if (!isRepeat)
                    send(context, message, extra, true);
                else
                    errorSend(context, message, extra);
            }
        }.execute();
    }

    public static void send(Context context, String message) {
        send(context, message, "", false);
    }

    public static void send(Context context, MusicJson music) {
        // The message text is the title and artist; the full song JSON travels in extra as
        // "music=" followed by its UTF-8 bytes in Base64.
        String extra = "music=" + Utils.bytesToBase64NoWrap(music.toJson().getBytes(Charset.forName("UTF-8")));
        send(context, music.getTitleAndArtist(), extra, false);
    }

    public static void sendVerse(Context context, int book, int chapter, int verse) {
        String message = BibleUtils.verseDesc(context, book, chapter, verse);
        // The verse is sent as a readable description in the message and as a converted id in
        // extra after "verse=".
        String extra = "verse=" + Utils.verseIdConvert(book, chapter, verse);
        send(context, message, extra, false);
    }

    private static void errorSend(final Context context, final String message, final String extra) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "Yes" starts a new send with isRepeat false, so it again gets one automatic
                // retry; "Copy" puts the message on the clipboard; "No" has no listener and just
                // closes the dialog.
                switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    send(context, message, extra, false);
                    break;
                case AlertDialog.BUTTON_NEUTRAL:
                    PopUpFactory.toast(context, R.string.word_copied);
                    Utils.setClipboard(context, context.getString(R.string.word_chat), message);
                    break;
                }
            }
        };
        new AlertDialog.Builder(context)
        .setTitle(R.string.msg_error_sending_message)
        .setMessage(StringUtils.maxLength(message, 92, true) + "\n\n\n" + context.getString(R.string.msg_ask_send_again))
        .setNegativeButton(R.string.word_no, null)
        .setPositiveButton(R.string.word_yes, clickListener)
        .setNeutralButton(R.string.word_copy, clickListener)
        .show();
    }

    /**
     * Returns the connected users from the last reply in natural String order, or an empty array
     * when none are known.
     */
    public static String[] getUsers() {
        if (USERS.isEmpty())
            return new String[] {};
        String[] users = USERS.split("\n");
        Arrays.sort(users);
        return users;
    }

    /**
     * Callbacks are delivered through listenerForeach, so they run via Utils.runOnUIThread after
     * the reply has been processed.
     */
    public interface AppMessageListener {

        public void setStatus(EnumStatusWS status);

        public void add(List<AppMessage> msgs);
    }

}
