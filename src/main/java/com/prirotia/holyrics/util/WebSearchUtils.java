/*
 * Runs a web lyrics search off the UI thread while a waiting popup is shown, then routes the
 * outcome. A non-empty list goes to the model's callback, an empty list gives a toast, and a
 * failure opens a retry dialog. IWebSearch supplies the context, query text and result callback on
 * top of the search action in IWebSearchAction. emptyAction is an action that finds nothing and
 * has blank texts.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.model.pojo.MusicWebSearchItem;
import com.prirotia.holyrics.util.function.Supplier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WebSearchUtils {

    public static void search(IWebSearch model) {
        // The back key is overridden to do nothing, so the user cannot close the popup that way
        // while the search runs.
        PopUpWaiting popup = new PopUpWaiting(model.getContext()) {

            @Override
            public void onKeyCodeBackPressed() {

            }

        };
        new AsyncTask<Void, Void, List<MusicWebSearchItem>>() {

            @Override
            protected List<MusicWebSearchItem> doInBackground(Void... params) {
                try {
                    // The supplier reports AsyncTask.isCancelled(), so the search implementation
                    // can poll it and stop early.
                    return model.search(model.getText(), new Supplier<Boolean>() {
                        @Override
                        public Boolean get() {
                            return isCancelled();
                        }
                    });
                } catch (Exception ex) {
                    // Any exception becomes null, which onPostExecute treats as an error. This is
                    // kept apart from an empty list, which means no results.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<MusicWebSearchItem> songs) {
                super.onPostExecute(songs);
                try {
                    // The popup is dismissed before anything else, in every outcome.
                    popup.dismiss();
                    if (songs == null) {
                        error();
                        return;
                    }
                    if (songs.isEmpty()) {
                        PopUpFactory.toast(model.getContext(), R.string.msg_no_lyrics_found);
                        return;
                    }
                    model.callback(songs);
                } catch (Exception ex) {

                }
            }

            // The dialog is posted through Utils.runOnUIThread. "Try again" calls search(model)
            // again, which starts a new task and a new popup, and OK only closes the dialog.
            private void error() {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(model.getContext());
                        builder.setMessage(model.getMessageError(model.getContext()))
                                .setPositiveButton(R.string.msg_to_try_again, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        search(model);
                                    }
                                })
                                .setNegativeButton(R.string.word_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                });
            }
        }.execute();
        // The popup is shown after the task has been started.
        popup.show();
    }

    /**
     * Adds what search() needs besides the action itself: a context for the UI, the query text and
     * a receiver for a non-empty result list.
     */
    public interface IWebSearch extends IWebSearchAction {

        void callback(List<MusicWebSearchItem> songs);

        Context getContext();

        String getText();
    }

    /**
     * Serializable, so an action can be stored or passed as serialized data. search receives the
     * cancellation supplier built in search().
     */
    public interface IWebSearchAction extends Serializable {

        List<MusicWebSearchItem> search(String txt, Supplier<Boolean> cancelled) throws Exception;

        CharSequence getMessageError(Context context);

        void onCreate(MusicWebSearchItem musicWebSearchItem, MusicJson json);

        String getTitle();
    }

    /**
     * Every call returns a new anonymous action. It returns an empty list, empty strings for the
     * error message and title, and onCreate does nothing.
     */
    public static IWebSearchAction emptyAction() {
        return new IWebSearchAction() {

            @Override
            public List<MusicWebSearchItem> search(String txt, Supplier<Boolean> cancelled) {
                return new ArrayList<>();
            }

            @Override
            public CharSequence getMessageError(Context context) {
                return "";
            }

            @Override
            public void onCreate(MusicWebSearchItem musicWebSearchItem, MusicJson json) {

            }

            @Override
            public String getTitle() {
                return "";
            }
        };
    }
}
