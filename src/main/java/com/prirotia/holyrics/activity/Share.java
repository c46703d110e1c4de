/*
 * Receives files shared from other apps and forwards them to MainActivity. URIs are taken from the
 * intent's data or, failing that, from EXTRA_STREAM, which may be a single Uri or a list of Uri or
 * File entries. While a waiting popup is shown, a background task copies every URI containing
 * "whatsapp." into the temp directory and swaps in the copy's file URI. It then asks whether to
 * share to "Chat" or send to the PC. A one-element boolean array is shared by the back-key
 * handler, the task and safeCopy so the user can cancel the copy.
 */
package com.prirotia.holyrics.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.Pair;
import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.TempFile;
import com.prirotia.holyrics.util.function.BiConsumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Share extends DefaultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_icon);
        try {
            final Intent intent = getIntent();
            final ArrayList<Uri> uriList = new ArrayList<>(8);
            // A non-null data URI takes precedence, and EXTRA_STREAM is then ignored entirely.
            final Uri data = intent.getData();
            if (data != null) {
                uriList.add(data);
            } else {
                final Bundle extras = intent.getExtras();
                final Object obj = extras == null ? null : extras.get(Intent.EXTRA_STREAM);
                if (obj instanceof Uri) {
                    uriList.add((Uri) obj);
                } else if (obj instanceof List) {
                    // List elements that are neither Uri nor File are skipped without notice.
                    for (final Object o : ((List) obj)) {
                        if (o instanceof Uri) {
                            uriList.add((Uri) o);
                        } else if (o instanceof File) {
                            uriList.add(Uri.fromFile((File) o));
                        }
                    }
                }
            }
            // An array is used so the anonymous listener and the task can both write and read the
            // same flag.
            final boolean[] cancel = {false};
            final PopUpWaiting popup = new PopUpWaiting(this) {
                @Override
                public void onKeyCodeBackPressed() {
                }
            };
            popup.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Every key event is consumed. Only the release of BACK does anything, which
                    // keeps the popup from being dismissed by default handling.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // The flag is set only if cancelDialog runs the runnable, and the copy
                            // loop and onPostExecute react to it.
                            PopUpFactory.cancelDialog(Share.this, new Runnable() {
                                @Override
                                public void run() {
                                    cancel[0] = true;
                                }
                            });
                            return true;
                    }
                    return true;
                }
            });
            popup.show();
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // An empty list returns FALSE and leads to the invalid-file dialog.
                    if (uriList.isEmpty()) {
                        return Boolean.FALSE;
                    }
                    try {
                        for (int i = 0; i < uriList.size(); i++) {
                            final Uri uri = uriList.get(i);
                            // Only URIs whose text contains "whatsapp." are copied. All other URIs
                            // pass through unchanged.
                            if (uri.toString().contains("whatsapp.")) {
                                final Uri copy = safeCopy(uri, cancel);
                                if (copy != null) {
                                    uriList.set(i, copy);
                                } else {
                                    // Decrementing i keeps the element that shifts into slot i
                                    // from being skipped. For [a, w, b] where copying w fails, the
                                    // list becomes [a, b], i goes 1→0→1, and b is still checked.
                                    uriList.remove(i);
                                    i--;
                                }
                            }
                        }
                        return Boolean.TRUE;
                    } catch (Exception e) {
                        // Any exception reports failure even if some entries were already replaced
                        // with copies.
                        return Boolean.FALSE;
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    popup.dismiss();
                    // Cancellation wins over the result, so a cancelled run exits without sharing
                    // even if every copy finished.
                    if (cancel[0]) {
                        defaultExit();
                        return;
                    }
                    // If every copied entry failed and was removed, the list is empty and the
                    // invalid-file dialog is shown.
                    if (result != null && result && !uriList.isEmpty()) {
                        shareAction(uriList);
                    } else {
                        // The dialog cannot be cancelled, so OK is the only way out, and it exits
                        // through defaultExit.
                        new AlertDialog.Builder(Share.this)
                                .setMessage(R.string.msg_invalid_file)
                                .setCancelable(false)
                                .setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        defaultExit();
                                    }
                                })
                                .show();
                    }
                }
            }.execute();
        } catch (Exception e) {
            // Capturar Exception genérica
        }
    }

    private void defaultExit() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void shareAction(final ArrayList<Uri> uriList) {
        final List<Pair<String, String>> items = new ArrayList<>(8);
        // The key of the chosen pair ("chat" or "send_pc") becomes the share_with extra, and the
        // renderer shows the value as the row text.
        items.add(Pair.create("chat", "Chat"));
        items.add(Pair.create("send_pc", getString(R.string.msg_send_file_to_pc)));
        final BiConsumer<TextView, Pair<String, String>> consumer = new BiConsumer<TextView, Pair<String, String>>() {
            @Override
            public void accept(TextView view, Pair<String, String> pair) {
                view.setText(pair.getVal());
            }
        };
        final Runnable onCancel = new Runnable() {
            @Override
            public void run() {
                defaultExit();
            }
        };
        final BiConsumer<Integer, Pair<String, String>> action = new BiConsumer<Integer, Pair<String, String>>() {
            @Override
            public void accept(Integer index, Pair<String, String> share) {
                // A null selection is treated like a cancel.
                if (share == null) {
                    defaultExit();
                    return;
                }
                final Intent intent = new Intent(Share.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("Activity$Share.class");
                intent.putExtra("share_with", share.getKey());
                intent.putExtra(Intent.EXTRA_STREAM, uriList);
                // This activity finishes right after handing the list to MainActivity.
                startActivity(intent);
                defaultExit();
            }
        };
        new ListItemChooser<Pair<String, String>>(this, items)
                .setTitle(R.string.msg_share_with)
                .setRenderer(consumer)
                .setConsumer(action)
                .setOncancel(onCancel)
                .toPadding2()
                .show();
    }

    private Uri safeCopy(Uri uri, final boolean[] cancel) {
        // The name comes from FileUtils.getFileName for this URI, so two sources with the same
        // name write to the same temp file.
        final File file = new File(TempFile.DIR.get(), FileUtils.getFileName(this, uri));
        try {
            final File dir = new File(TempFile.DIR.get(), ".").getCanonicalFile();
            final File parent = file.getCanonicalFile().getParentFile();
            // The canonical parent must be the temp directory itself, so a name such as "../x" or
            // one with a subfolder resolves elsewhere and returns null without copying.
            if (parent == null || !parent.equals(dir)) {
                return null;
            }
            try (final InputStream inputStream = getContentResolver().openInputStream(uri)) {
                // The output file is opened before the null and size checks, so a file with that
                // name is created or truncated even when null is returned.
                try (final FileOutputStream fos = new FileOutputStream(file)) {
                    if (inputStream == null) {
                        return null;
                    }
                    // Copying is refused when available() reports more than 512,000,000 bytes.
                    // available() only estimates what can be read without blocking, so it may be
                    // below the real size.
                    if (inputStream.available() > 512000000L) {
                        return null;
                    }
                    final byte[] bytes = new byte[8192];
                    int length;
                    while (true) {
                        if ((length = inputStream.read(bytes)) < 0) {
                            break;
                        }
                        fos.write(bytes, 0, length);
                        // Cancellation is checked after each 8 KB chunk is written, and it returns
                        // null, so the entry is removed from the list.
                        if (cancel[0]) {
                            return null;
                        }
                    }
                    return Uri.fromFile(file);
                }
            }

        } catch (Exception e) {
            // Capturar Exception genérica
        }
        // Reached on any exception, including a failed canonical-path lookup, open, read or write.
        return null;
    }

}
