package com.prirotia.holyrics.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.model.pojo.ImageGetterChat;
import com.prirotia.holyrics.util.tcprequest.TCPRequestChatDefault;
import com.prirotia.holyrics.util.tcprequest.TCPRequestGetChatFile;
import com.prirotia.holyrics.util.tcprequest.TCPRequestGetChatFileModel;
import com.prirotia.holyrics.util.tcprequest.TCPRequestSendChatFile;
import com.prirotia.pojo.FixedClickableSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Utilities for Holyrics Messenger
 *
 */
public class AppMessageUtils {

    /**
     * Null until the first getChatFilePathCache call, which sets it once under the class lock and
     * returns the same File afterwards.
     */
    private static File FILE_PATH_CACHE;

    /**
     * Lowercase extensions that sendFile refuses before opening any connection. Lookups go through
     * isInsecureExtension, which lowercases its argument first.
     */
    private static final HashSet<String> INSECURE_EXTENSIONS = new HashSet<>(Arrays.asList(
            "application",
            "bat",
            "cmd",
            "com",
            "cpl",
            "exe",
            "gadget",
            "hta",
            "inf",
            "jar",
            "js",
            "jse",
            "lnk",
            "msc",
            "msh",
            "msh1",
            "msh1xml",
            "msh2",
            "msh2xml",
            "mshxml",
            "msi",
            "msp",
            "pif",
            "ps1",
            "ps1xml",
            "ps2",
            "ps2xml",
            "psc1",
            "psc2",
            "reg",
            "scf",
            "scr",
            "vb",
            "vbe",
            "vbs",
            "ws",
            "wsc",
            "wsf",
            "wsh"
    ));

    /**
     * Set html formatted text on TextView
     *
     * @param context context
     * @param tv Text View
     * @param html String HTML
     */
    public static void setupTextViewHTML(Context context, TextView tv, String html) {
        // ImageGetterChat supplies the drawables for img tags, and no tag handler is passed. The
        // result is copied into a SpannableStringBuilder because its URL spans must be replaced,
        // which needs a mutable text.
        CharSequence sequence = Html.fromHtml(html, ImageGetterChat.get(context), null);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects the spans before any are replaced, so the loop below works on a fixed array
        // while makeLinkClickable edits the builder.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(context, strBuilder, span);
        }
        tv.setText(strBuilder);
    }

    private static void makeLinkClickable(Context context, SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        FixedClickableSpan clickable = new FixedClickableSpan() {
            @Override
            public void fixedOnClick(View widget) {
                try {
                    String url = span.getURL();
                    // The song payload is decoded by extraToMusic. A song already known to
                    // MusicController under the same id is preferred over the copy built from the
                    // link.
                    if (url.startsWith("http://extra-music=")) {
                        MusicJson json = extraToMusic(url);
                        if (json == null) {
                            return;
                        }
                        Music music = MusicController.get(json.id);
                        if (music == null) {
                            music = json.toMusic();
                        }
                        PopUpFactory.lyricsAction(context, music, false);
                    } else if (url.startsWith("http://extra-verse=")) {
                        String verse = url.substring(19);
                        // The cast requires the context to be an Activity with a nav_view.
                        // Otherwise the exception is caught below and the click does nothing.
                        HItemUtils.actionVerse(context, verse, (NavigationView) ((Activity) context).findViewById(R.id.nav_view));
                    } else if (url.startsWith("http://extra-file=")) {
                        // Fetches the chat file by the id that follows the prefix, with the
                        // request's dialog, and opens it on success.
                        TCPRequestGetChatFileModel model = new TCPRequestGetChatFileModel() {
                            @Override
                            public Context getContext() {
                                return context;
                            }

                            @Override
                            public String getID() {
                                return url.substring(18);
                            }

                            @Override
                            public void onSuccess(File file) {
                                FileUtils.open(context, file);
                            }

                            @Override
                            public void onError() {
                                PopUpFactory.toast(context, R.string.msg_error_reading_file);
                            }

                            @Override
                            public void onInvalidPassword() {
                                TCPRequestChatDefault.showInvalidPasswordPopupUIThread(getContext());
                            }
                        };
                        TCPRequestGetChatFile.get(model);
                    } else if (url.startsWith("http://extra-image-thumb-file=")) {
                        String id = url.substring(30);
                        TCPRequestGetChatFileModel model = new TCPRequestGetChatFileModel() {
                            @Override
                            public Context getContext() {
                                return context;
                            }

                            @Override
                            public String getID() {
                                return id;
                            }

                            @Override
                            public void onSuccess(File file) {
                                FileUtils.open(context, file);
                            }

                            @Override
                            public void onError() {
                                PopUpFactory.toast(context, R.string.msg_error_reading_file);
                            }

                            @Override
                            public void onInvalidPassword() {
                                TCPRequestChatDefault.showInvalidPasswordPopupUIThread(getContext());
                            }
                        };
                        TCPRequestGetChatFile.getWithoutDialog(model);
                    }
                } catch (Exception e) {

                }
            }
        };
        // Start, end and flags were read before this point because they can no longer be looked up
        // once the URLSpan is removed. Adding the new span first keeps the range covered.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Accepts either the full link or just its payload. The payload is Base64 of UTF-8 JSON for a
     * MusicJson, and any decoding or parsing failure returns null.
     */
    public static MusicJson extraToMusic(String extra) {
        try {
            byte[] bytes = Utils.base64ToBytes(extra.indexOf("http://extra-music=") >= 0 ? extra.substring(19) : extra);
            return Values.fromJson(new String(bytes, "UTF-8"), MusicJson.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The argument must not be null; lowercasing makes "EXE" match "exe".
     */
    public static boolean isInsecureExtension(String ext) {
        return INSECURE_EXTENSIONS.contains(ext.toLowerCase());
    }

    /**
     * Sends the files one after another over the chat connection
     *
     * @param context context
     * @param uriList files to send
     */
    public static void sendFile(final Context context, final List<Uri> uriList) {
        // An empty list ends the chain of recursive calls made from done().
        if (uriList.isEmpty()) {
            return;
        }
        // Re-enters on the UI thread because the method builds and shows dialogs.
        if (!Utils.isThreadUI()) {
            Utils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    sendFile(context, uriList);
                }
            });
            return;
        }
        // The copy keeps the caller's list untouched. The head is sent now and the remainder is
        // held for done().
        final List<Uri> uriListFinal = new ArrayList<>(uriList);
        final Uri uri = uriListFinal.remove(0);
        // Deletes the temporary copy of this uri after 120000 ms, or two minutes, whatever the
        // outcome of the transfer.
        MyThread.HANDLER_LAZY.postDelayed(new Runnable() {
            @Override
            public void run() {
                TempFile.checkAndDelete(context, uri, true);
            }
        }, 120000);
        final String ip = Utils.EnumKeyList.WEBSERVICE_IP.getKey(context, "");
        final String fileExtension = FileUtils.getExtension(context, uri);
        // Returning here, or for a blank name below, also stops the chain, so later files in the
        // list are not sent.
        if (isInsecureExtension(fileExtension)) {
            PopUpFactory.toast(context, context.getString(R.string.msg_file_not_allowed) + " [" + fileExtension + "]");
            return;
        }
        if (FileUtils.getFileName(context, uri).trim().isEmpty()) {
            PopUpFactory.toast(context, R.string.msg_invalid_file);
            return;
        }
        // A one-element array so that the key listener can set the flag and the request can read
        // it through isCancelled.
        final boolean[] cancelled = {false};
        // Back is left empty here because the key listener below handles it with a confirmation.
        final PopUpWaiting popup = new PopUpWaiting(context) {
            @Override
            public void onKeyCodeBackPressed() {
            }
        };
        popup.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only key-up events act. Every key event is consumed, so keys never close the
                // popup directly.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // If the user confirms, the temporary file is deleted and the cancelled
                        // flag is raised for the running request to see through isCancelled.
                        PopUpFactory.cancelDialog(context, new Runnable() {
                            @Override
                            public void run() {
                                TempFile.checkAndDelete(context, uri, true);
                                cancelled[0] = true;
                            }
                        });
                        return true;
                }
                return true;
            }
        });
        final TCPRequestSendChatFile tcpRequest = new TCPRequestSendChatFile() {
            // Time of the last popup update for this request, used to throttle progress.
            private long lastUpdate = 0;

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public Uri getFile() {
                return uri;
            }

            @Override
            protected void progress(final int progress, final int total) {
                long now = System.currentTimeMillis();
                // Skips updates less than 100 ms apart. For example, calls at 0, 50 and 130 ms
                // (measured after a first update) lead to updates at 0 and 130 only.
                if (now - lastUpdate < 100) {
                    return;
                }
                lastUpdate = now;
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        popup.setMessage(context.getString(R.string.word_sending) + ": " + Utils.getPercentageInt(progress, total) + "%\n" + Utils.kbProgress(progress, total));
                        popup.setProgress(Utils.getPercentageInt(progress, total));
                    }
                });
            }

            @Override
            public boolean isCancelled() {
                return cancelled[0];
            }

            @Override
            public void error() {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        errorSendFile(context, uri);
                    }
                });
            }

            @Override
            public void errorInsecureExtension() {
                PopUpFactory.toast(context, context.getString(R.string.msg_file_not_allowed) + " [" + fileExtension + "]");
            }

            @Override
            public void errorFileTransferDisabled() {
                PopUpFactory.toast(context, context.getString(R.string.msg_file_transfer_disabled));
            }

            // Runs after a successful send. It deletes the temporary file at once, then either
            // reports completion or starts the next file with the remaining list.
            @Override
            public void done() {
                TempFile.checkAndDelete(context, uri, true);
                if (uriListFinal.isEmpty()) {
                    PopUpFactory.toast(context, R.string.word_sent);
                } else {
                    sendFile(context, uriListFinal);
                }
            }

            @Override
            public void invalidPassword() {
                TCPRequestChatDefault.showInvalidPasswordPopupUIThread(context);
            }

            // Closes the popup on the UI thread.
            @Override
            protected void onFinally() {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        popup.dismiss();
                    }
                });
            }
        };
        // Shown before the task starts so that progress updates have a dialog to write to.
        popup.show();
        // tcpRequest.run(ip) blocks, so it runs off the UI thread. A thrown exception yields
        // false, and onPostExecute then offers a retry.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void[] voids) {
                try {
                    tcpRequest.run(ip);
                    return true;
                } catch (Exception e) {
                    popup.dismiss();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (success != null && !success) {
                    errorSendFile(context, uri);
                }
            }

        }.execute();
    }

    /**
     * Sends a single file
     *
     * @param context Contexto
     * @param uri Uri do arquivo
     */
    public static void sendFile(Context context, Uri uri) {
        // A null uri is ignored. The single uri is wrapped in a mutable list because sendFile
        // removes the head.
        if (uri == null) {
            return;
        }
        sendFile(context, new ArrayList<Uri>(Collections.singletonList(uri)));
    }

    /**
     * Shows error sending file dialog
     *
     * @param context context
     * @param uri file Uri
     */
    public static void errorSendFile(final Context context, final Uri uri) {
        // The retry resends only this uri, not any files that were still queued after it.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AppMessageUtils.sendFile(context, uri);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        // The file name is limited through StringUtils.maxLength to 92 characters so that a long
        // name does not push the question out of view.
        new AlertDialog.Builder(context)
                .setTitle(R.string.msg_error_sending_message)
                .setMessage(StringUtils.maxLength(FileUtils.getFileName(context, uri), 92, true) + "\n\n\n"
                        + context.getString(R.string.msg_ask_send_again))
                .setNegativeButton(R.string.word_no, null)
                .setPositiveButton(R.string.word_yes, listener)
                .show();
    }

    /**
     * The directory is "chat-file-cache" under the external cache dir, made absolute and created
     * on the first call. The lock keeps concurrent first calls from racing, and later calls ignore
     * their context.
     */
    public static File getChatFilePathCache(Context context) {
        synchronized (AppMessageUtils.class) {
            if (FILE_PATH_CACHE == null) {
                FILE_PATH_CACHE = new File(context.getExternalCacheDir() + File.separator + "chat-file-cache");
                FILE_PATH_CACHE = FILE_PATH_CACHE.getAbsoluteFile();
                FILE_PATH_CACHE.mkdirs();
            }
            return FILE_PATH_CACHE;
        }
    }
}
