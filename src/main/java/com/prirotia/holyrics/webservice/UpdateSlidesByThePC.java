/*
 * Fetches the slide list from the PC and passes it to a caller-supplied model. execute shows a
 * waiting popup and runs an AsyncTask whose background step sends a getSlidesList request with the
 * update password. It decodes the reply into Slides objects and registers them through
 * FolderItemUtils.setupDatabase. Its UI step then either calls model.callback or handles the error
 * code. Unlike the song update, it does not search for the PC first; when the connection fails, it
 * offers a retry instead.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Slides;
import com.prirotia.holyrics.util.FolderItemUtils;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.RWObj;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.ZipUtils;
import com.prirotia.holyrics.util.function.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateSlidesByThePC {

    private final IUpdateSlidesByThePC model;

    public UpdateSlidesByThePC(IUpdateSlidesByThePC model) {
        this.model = model;
    }

    public void execute() {
        final Context context = model.getContext();
        // The empty back-key handler stops the user from closing the popup; only onPostExecute
        // dismisses it.
        final PopUpWaiting popup = new PopUpWaiting(context, context.getString(R.string.msg_downloading_update)) {
            @Override
            public void onKeyCodeBackPressed() {
            }
        };
        popup.show();
        final List<Slides> list = new ArrayList<>();
        new AsyncTask<Void, String, Pack>() {
            @Override
            protected Pack doInBackground(Void... params) {
                try {
                    Pack input = AppAccess.createPack(model.getContext(), WebServiceUtils.EnumPasswordType.UPDATE);
                    input.put("request", "getSlidesList");
                    final String request = input.toJSon();
                    // 4000 is passed as the timeout for this request.
                    Pack pack = Pack.create(HolyricsWS.getInstance(context).webService(request, 4000));
                    if (!pack.isOk()) {
                        return pack;
                    } else {
                        publishProgress(context.getString(R.string.word_updating));
                        // The data field holds Base64 of a zipped serialized Slides array; a null
                        // result leaves the list empty, and setupDatabase is still called with it.
                        Slides[] slides = RWObj.read(ZipUtils.unzipBytes(Utils.base64ToBytes(pack.getString("data", "{}"))), Slides[].class);
                        if (slides != null) {
                            list.addAll(Arrays.asList(slides));
                        }
                        FolderItemUtils.setupDatabase(list);
                        return Pack.create(true);
                    }
                } catch (Exception e) {
                    return Pack.create(false, "exception");
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                if (values != null && values.length > 0) {
                    popup.setMessage(values[0]);
                }
            }

            @Override
            protected void onPostExecute(Pack pack) {
                super.onPostExecute(pack);
                popup.dismiss();
                try {
                    if (pack.isOk()) {
                        model.callback(list);
                    } else {
                        // invalid_password prompts again, not_found shows the outdated-version
                        // notice with a callback that does nothing, and any other code offers to
                        // retry the whole update.
                        switch (pack.error()) {
                            case "invalid_password":
                                askPassword();
                                break;
                            case "not_found":
                                HolyricsWS.outdatedWB(model.getContext(),
                                        new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                                break;
                            default:
                                WebServiceUtils.holyricsNotFound(model.getContext(),
                                        new Runnable() {
                                    @Override
                                    public void run() {
                                        // The retry calls execute anew, which builds a new popup
                                        // and a new task.
                                        UpdateSlidesByThePC.this.execute();
                                    }
                                });
                        }
                    }
                } catch (Exception e) {
                    // Reached when handling the result throws, for example if the callback fails;
                    // a generic try-again dialog is shown.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.msg_error_try_again)
                            .setCancelable(false)
                            .setPositiveButton("Ok", null).show();
                }
            }

        }.execute();
    }

    /**
     * Prompts for the update password and, only when the consumer receives true, repeats the
     * request from the start.
     */
    private void askPassword() {
        Context context = model.getContext();
        WebServiceUtils.EnumPasswordType.UPDATE.askPassword(context, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean value) {
                if (value) {
                    execute();
                }
            }
        });
    }

    /**
     * callback is called on the UI thread with the slides already registered through
     * setupDatabase.
     */
    public interface IUpdateSlidesByThePC {

        Context getContext();

        void callback(List<Slides> list);

    }

}
