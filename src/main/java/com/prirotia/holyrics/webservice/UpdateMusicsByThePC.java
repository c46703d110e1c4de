/*
 * Downloads the song list and the profiles from the PC and hands them to a caller-supplied model.
 * execute first has WebServiceUtils locate the PC, then onFound shows a waiting popup and runs an
 * AsyncTask. Its background step fetches the shared files and fills three lists held by the task.
 * Its UI step closes the popup and either passes those lists to model.callback or reacts to the
 * error code. An invalid password leads to a prompt which, when accepted, restarts the whole
 * sequence, including the search for the PC.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Profile;
import com.prirotia.holyrics.share.ShareFilesApp;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.RWObj;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.Values;
import com.prirotia.holyrics.util.function.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class UpdateMusicsByThePC {

    /**
     * Supplies the context and receives the results; kept for the object's lifetime so askPassword
     * can restart with the same model.
     */
    private final IUpdateMusicsByThePC model;

    public UpdateMusicsByThePC(IUpdateMusicsByThePC model) {
        this.model = model;
    }

    public void execute() {
        WebServiceUtils.searchHolyrics(model.getContext(),
                new Runnable() {
            @Override
            public void run() {
                onFound(model);
            }
        });
    }

    protected void onFound(IUpdateMusicsByThePC model) {
        final Context context = model.getContext();
        // Without a context no popup or string resource can be built, so the update stops here
        // without any message.
        if (context == null) {
            return;
        }
        // The empty back-key handler keeps the user from dismissing the popup during the download;
        // only onPostExecute closes it.
        final PopUpWaiting popup = new PopUpWaiting(context, context.getString(R.string.msg_downloading_update)) {
            @Override
            public void onKeyCodeBackPressed() {
            }
        };
        popup.show();
        // These lists are filled on the background thread and read in onPostExecute, which runs on
        // the UI thread after doInBackground has returned.
        final List<Music> list = new ArrayList<>();
        final List<Music> listToSearch = new ArrayList<>();
        final List<Profile> profiles = new ArrayList<>();
        new AsyncTask<Void, String, Pack>() {
            @Override
            @SuppressWarnings("unchecked")
            protected Pack doInBackground(Void... params) {
                try {
                    // The request carries the update password, and setupPwd2 adds further
                    // credentials before the pack is serialized to JSON.
                    Pack input = Pack.create(true)
                            .put("password", WebServiceUtils.EnumPasswordType.UPDATE.getPassword(context));
                    AppAccess.setupPwd2(input);
                    String request = input.toJSon();
                    Pack pack = Pack.create(HolyricsWS.getInstance(context).getSharedFilesFast(request));
                    // A failed pack is returned unchanged so that onPostExecute can act on its
                    // error code, for example invalid_password.
                    if (!pack.isOk()) {
                        return pack;
                    } else {
                        publishProgress(context.getString(R.string.word_updating));
                        String jsonResponse = pack.getString("json", "");
                        ShareFilesApp file = Values.GSON.fromJson(jsonResponse, ShareFilesApp.class);
                        publishProgress(context.getString(R.string.msg_loading_files));
                        for (Map.Entry<String, String> entry : file.map.entrySet()) {
                            String key = entry.getKey();
                            String data = entry.getValue();
                            // Clearing each value once it has been read drops the map's reference
                            // to the possibly large Base64 string while the loop goes on.
                            entry.setValue("");
                            // Among .hly entries only profiles.hly is read; objects that are not
                            // Profile are skipped, and a read error is swallowed, keeping any
                            // profiles added before it.
                            if (key.endsWith(".hly")) {
                                if (!key.equals("profiles.hly")) {
                                    continue;
                                }
                                try {
                                    List<Object> pList = (List<Object>) RWObj.read(Utils.base64ToBytes(data), List.class);
                                    for (Object obj : pList) {
                                        if (obj instanceof Profile) {
                                            Profile profile = (Profile) obj;
                                            profiles.add(profile);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            } else if (key.equalsIgnoreCase("music_list")) {
                                // music_list holds Base64 of compressed JSON for a
                                // MusicController, and the key match ignores case.
                                String json = Utils.decompress(Utils.base64ToBytes(data));
                                MusicController controller = Values.fromJson(json, MusicController.class);
                                list.addAll(controller.list);
                                // normalized copy of the list, used for searching
                                json = Utils.removeAccent(json).toLowerCase();
                                json = StringUtils.replace(json, "\\n", ' ');
                                // Nulls inside arrays become the text ::null:: so they pass
                                // through the punctuation pass below as ordinary strings.
                                json = json.replace("[null", "[\"::null::\"");
                                json = json.replace("null]", "\"::null::\"]");
                                json = json.replace("null,", "\"::null::\",");
                                // The separators ,\" and }, are swapped for two placeholder
                                // characters so the regex that follows, which turns commas,
                                // periods, question marks and exclamation marks into spaces,
                                // strips punctuation from the text but not the JSON structure; the
                                // two replacements after it restore the separators.
                                json = StringUtils.replace(json, ",\"", '\u255a');
                                json = StringUtils.replace(json, "},", '\u2554');
                                json = json.replaceAll("(,|\\.|\\?|!)", " ");
                                json = StringUtils.replace(json, '\u255a', ",\"");
                                json = StringUtils.replace(json, '\u2554', "},");
                                json = StringUtils.replace(json, "  ", ' ');
                                // Repeats until no double space remains. Example: "Oh, Lord!"
                                // becomes "oh, lord!", then "oh  lord " after the regex, then "oh
                                // lord ".
                                while (json.contains("  ")) {
                                    json = json.replace("  ", " ");
                                }
                                // Parsing the normalized JSON gives a second list of songs whose
                                // text is accent-free, lower case and without punctuation.
                                controller = Values.fromJson(json, MusicController.class);
                                listToSearch.addAll(controller.list);
                                try {
                                    // Both lists are sorted with one comparator built from list;
                                    // any failure is swallowed and leaves the remaining order as
                                    // it was.
                                    Comparator<Music> comparator = MusicController.createDefaultSortFix(list);
                                    Collections.sort(list, comparator);
                                    Collections.sort(listToSearch, comparator);
                                } catch (Exception e) {
                                }
                            }
                        }
                        return Pack.create(true);
                    }
                } catch (Exception e) {
                    // Any failure, such as an unparsable response, is reported to onPostExecute
                    // with the error code exception.
                    return Pack.create(false, "exception");
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                // Progress strings replace the popup text, first the updating message and then the
                // loading message.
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
                        UpdateMusicsByThePC.this.model.callback(list, listToSearch, profiles);
                    } else {
                        // Only invalid_password and exception are handled here; any other code
                        // ends with the popup closed and the lists unused.
                        switch (pack.error()) {
                            case "invalid_password":
                                askPassword();
                                break;
                            case "exception":
                                // Throwing sends control to the catch below, which shows the
                                // try-again dialog.
                                throw new Exception();
                        }
                    }
                } catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.msg_error_try_again)
                            .setCancelable(false)
                            .setPositiveButton("Ok", null).show();
                }
            }

        }.execute();
    }

    /**
     * Prompts for the update password; when the consumer receives true, execute runs again,
     * repeating both the search and the download.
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
     * getContext is read before the search and again when asking for the password; callback
     * receives the full song list, its normalized copy for searching, and the profiles.
     */
    public interface IUpdateMusicsByThePC {

        Context getContext();

        void callback(List<Music> list, List<Music> listToSearch, List<Profile> profiles);

    }

}
