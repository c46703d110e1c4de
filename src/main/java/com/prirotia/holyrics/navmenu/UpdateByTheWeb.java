/*
 * Shows the web update settings dialog and, in download mode, downloads shared files from the web
 * and applies them. popupEditSettings fills the dialog from ShareUtils and Sets and keeps the
 * enabled state of the two dependent controls in step with the checkboxes. It validates and saves
 * the fields on OK and saves the checkbox states on Cancel or back. In view-only mode OK only
 * saves and closes. In download mode it starts DownloadTask, which shows its own waiting popup,
 * downloads and reloads app data in the background, then reports the outcome and closes the
 * settings dialog after a success.
 */
package com.prirotia.holyrics.navmenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.OnlineSettings;
import com.prirotia.holyrics.model.pojo.Result;
import com.prirotia.holyrics.share.ScheduleSync;
import com.prirotia.holyrics.share.ShareFilesApp;
import com.prirotia.holyrics.share.SharePHP;
import com.prirotia.holyrics.share.ShareUtils;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.Utils;

public class UpdateByTheWeb {

    /**
     * Exibe o popup de Update By The Web. Em modo de visualização (viewOnly) é útil
     * para ler o código de acesso, chave de segurança entre outros; caso contrário
     * inicia o download ao confirmar.
     */
    public static void popupEditSettings(final Context context, final boolean viewOnly) {
        final LinearLayout linearLayout = (LinearLayout) View.inflate(context, R.layout.layout_username_and_password, null);
        final EditText username = (EditText) linearLayout.findViewById(R.id.username);
        final EditText password = (EditText) linearLayout.findViewById(R.id.access_code);
        final EditText security_key = (EditText) linearLayout.findViewById(R.id.security_key);

        final CheckBox checkBox_update_on_start = (CheckBox) linearLayout.findViewById(R.id.checkboxUpdateOnStart);
        final CheckBox checkBox_edit_data_online = (CheckBox) linearLayout.findViewById(R.id.checkboxEditDataOnline);
        final Button button_ok = (Button) linearLayout.findViewById(R.id.button_ok);
        final Button button_cancel = (Button) linearLayout.findViewById(R.id.button_cancel);
        // Read once when the dialog opens. It decides both whether the security key and edit-data
        // controls are shown and whether their values are saved on OK.
        final boolean editDataOnlineEnabled = OnlineSettings.get().isEditDataOnlineEnabled();
        // When the feature is off, the edit-data checkbox, the security key field and the views
        // around them are hidden, and OK leaves their stored values untouched.
        if (!editDataOnlineEnabled) {
            Utils.safeException(() -> {
                checkBox_edit_data_online.setVisibility(View.GONE);
                security_key.setVisibility(View.GONE);
                linearLayout.findViewById(R.id.view1).setVisibility(View.GONE);
                linearLayout.findViewById(R.id.text_input_layout_security_key).setVisibility(View.GONE);
            });
        }
        // In view-only mode there is a single Close button, which still saves the fields when
        // clicked.
        if (viewOnly) {
            button_cancel.setVisibility(View.GONE);
            button_ok.setText(R.string.word_close);
        }
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(linearLayout)
                .create();
        // Touching outside does not close the dialog, so it can only end through the buttons or
        // back, and each of these saves the checkbox states.
        dialog.setCanceledOnTouchOutside(false);
        username.setText(ShareUtils.getUsername(context));
        password.setText(ShareUtils.getAccessKey(context));
        security_key.setText(ShareUtils.getSecurityCode(context));
        // Moves the cursor to the end of each prefilled field so typing appends to it.
        username.setSelection(username.getText().length());
        password.setSelection(password.getText().length());
        security_key.setSelection(security_key.getText().length());
        checkBox_update_on_start.setChecked(Sets.UPDATE_ON_START.is());
        checkBox_edit_data_online.setChecked(Sets.EDIT_DATA_ONLINE.is());
        // Dependency rule: the edit-data checkbox is usable only when the feature is on and update
        // on start is checked, and the security key is editable only when that checkbox is usable
        // and checked. Example: unchecking update on start disables the checkbox, which in turn
        // disables the key even though the checkbox stays checked.
        final Runnable method = () -> {
            checkBox_edit_data_online.setEnabled(editDataOnlineEnabled && checkBox_update_on_start.isChecked());
            security_key.setEnabled(checkBox_edit_data_online.isEnabled() && checkBox_edit_data_online.isChecked());
        };
        // Run once so the initial enabled states match the loaded values before any listener
        // fires.
        method.run();
        checkBox_update_on_start.setOnCheckedChangeListener((buttonView, isChecked) -> {
            method.run();
            // In view-only mode each toggle is saved at once; in download mode the states are
            // saved by OK, Cancel or back.
            if (viewOnly) {
                Sets.UPDATE_ON_START.set(isChecked);
            }
        });
        checkBox_edit_data_online.setOnCheckedChangeListener((buttonView, isChecked) -> {
            method.run();
            if (viewOnly) {
                Sets.EDIT_DATA_ONLINE.set(isChecked);
            }
        });
        button_ok.setOnClickListener(v -> {
            final String _username = username.getText().toString();
            final String _password = password.getText().toString();
            // Validation applies only in download mode. A username made only of spaces is
            // rejected, the access code must not be empty, and the security key is required only
            // while it is enabled.
            if (!viewOnly && _username.replace(" ", "").isEmpty()) {
                username.setError(context.getString(R.string.msg_error_field_required));
                return;
            }
            if (!viewOnly && _password.isEmpty()) {
                password.setError(context.getString(R.string.msg_error_field_required));
                return;
            }
            if (!viewOnly && security_key.isEnabled() && security_key.getText().toString().isEmpty()) {
                security_key.setError(context.getString(R.string.msg_error_field_required));
                return;
            }
            ShareUtils.setUsername(context, username.getText().toString());
            ShareUtils.setAccessKey(context, password.getText().toString());
            Sets.UPDATE_ON_START.set(checkBox_update_on_start.isChecked());
            // The security code and edit-data flag are saved only when the feature is enabled, so
            // a hidden field never overwrites the stored value.
            if (editDataOnlineEnabled) {
                ShareUtils.setSecurityCode(context, security_key.getText().toString());
                Sets.EDIT_DATA_ONLINE.set(checkBox_edit_data_online.isChecked());
            }
            // Cleared before any download; downloadAndUpdate sets it to true only after a
            // successful download.
            // The settings dialog stays open during the download and is closed by the OK of the
            // success message.
            if (!viewOnly && context instanceof MainActivity) {
                Sets.UPDATED_FROM_WEB.set(false);
                new DownloadTask((MainActivity) context, dialog).execute();
            } else {
                // Reached in view-only mode, or in download mode when the context is not a
                // MainActivity; either way the fields are saved and no download starts.
                dialog.dismiss();
            }
        });
        button_cancel.setOnClickListener(v -> {
            dialog.dismiss();
            // dismiss does not trigger the cancel listener, so Cancel saves the checkbox states
            // itself; the username and access code are not saved here.
            Sets.UPDATE_ON_START.set(checkBox_update_on_start.isChecked());
            Sets.EDIT_DATA_ONLINE.set(checkBox_edit_data_online.isChecked());
        });
        // A back press cancels the dialog and saves the checkbox states the same way Cancel does.
        dialog.setOnCancelListener((DialogInterface dialogInterface) -> {
            Sets.UPDATE_ON_START.set(checkBox_update_on_start.isChecked());
            Sets.EDIT_DATA_ONLINE.set(checkBox_edit_data_online.isChecked());
        });
        dialog.show();
    }

    public static void popupEditSettings(final Context context) {
        popupEditSettings(context, true);
    }

    public static void popupDownload(final MainActivity mainActivity) {
        popupEditSettings(mainActivity, false);
    }

    /**
     * Runs the web download for the settings dialog. It owns a waiting popup and keeps a reference
     * to the settings dialog so it can close that dialog after a success.
     */
    private static class DownloadTask extends AsyncTask<Void, String, String> {

        private final MainActivity mainActivity;
        private final AlertDialog dialog;
        private final PopUpWaiting popup;

        public DownloadTask(final MainActivity mainActivity, final AlertDialog dialog) {
            this.mainActivity = mainActivity;
            this.dialog = dialog;
            this.popup = new PopUpWaiting(mainActivity, mainActivity.getString(R.string.word_updating)) {
                @Override
                public void onKeyCodeBackPressed() {
                    // A back press asks for confirmation, and only the positive button cancels the
                    // task. cancel(true) may interrupt the background thread, and onCancelled then
                    // runs instead of onPostExecute.
                    final DialogInterface.OnClickListener listener = (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            DownloadTask.this.cancel(true);
                        }
                    };
                    new AlertDialog.Builder(mainActivity)
                            .setMessage(mainActivity.getString(R.string.word_cancel) + "?")
                            .setNegativeButton(R.string.word_no, listener)
                            .setPositiveButton(R.string.word_ok, listener)
                            .show();
                }
            };
        }

        @Override
        protected String doInBackground(final Void... params) {
            // Results are encoded as "success;message" or "error;message" for onPostExecute to
            // split. An exception without a message produces "error;null".
            try {
                downloadAndUpdate(mainActivity);
                publishProgress(mainActivity.getString(R.string.msg_loading_files));
                Utils.loadAll(mainActivity, false);
                mainActivity.updateAllFragments();
                return "success;" + mainActivity.getString(R.string.msg_update_success);
            } catch (final Exception ex) {
                return "error;" + ex.getMessage();
            }
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);
            if (values == null || values.length == 0) {
                return;
            }
            popup.setMessage(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the popup is visible
            // before the download begins.
            popup.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            popup.dismiss();
            // Only the text between the first and second ';' is shown: "error;a;b" shows "a". If
            // the message part is empty, the dialog still shows with an empty message.
            final String[] aux = result.split(";", -1);
            try {
                // Only a success closes the settings dialog on OK. After an error the dialog stays
                // open with the entered values, so the user can correct them and retry.
                final boolean finish = aux[0].equals("success");
                new AlertDialog.Builder(mainActivity)
                        .setMessage(aux[1])
                        .setCancelable(false)
                        .setPositiveButton(R.string.word_ok, (dialog, which) -> {
                            if (finish) {
                                this.dialog.dismiss();
                            }
                        })
                        .show();
            } catch (final Exception ex) {
                // ignore
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            popup.dismiss();
        }

        private static void downloadAndUpdate(final Context context) throws Exception {
            final Result result = SharePHP.downloadV2(context);
            // On an error result, _throw is called before the cast. Any exception that leaves this
            // method becomes an "error;" message in doInBackground.
            if (result.isError()) {
                result._throw();
            }
            final ShareFilesApp shareFilesApp = (ShareFilesApp) result.t;
            // The flag is set before the files are loaded, so it is already true if loadFiles or
            // the sync fails afterwards.
            Sets.UPDATED_FROM_WEB.set(true);
            shareFilesApp.loadFiles(context);
            // Runs only after the downloaded files have been loaded.
            ScheduleSync.sync();
        }
    }

}
