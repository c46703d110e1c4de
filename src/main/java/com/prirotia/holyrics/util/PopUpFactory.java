/*
 * Builds and shows the app's popups as static helpers: dialogs, toasts, choosers, text inputs and
 * launch flows. Each public method builds an AlertDialog from the given Context, or inflates a
 * layout into one, and fills it from stored preferences or from the models passed in. On
 * confirmation a method saves choices through Utils.EnumKeyList and settings helpers, starts an
 * activity, sends a request through WebServiceUtils, or runs the caller's callback. Several
 * methods chain: readyMessagesChooser opens reorderListView and reopens itself afterwards, and
 * changeServerIP hands off to inputWebServiceIpManually, which uses inputNumberDialog and
 * confirmYesNoWithoutCancel. msg, toast and connectionFailedTryAgain post their work through
 * Utils.runOnUIThread, while the rest build views directly and expect the UI thread.
 */
package com.prirotia.holyrics.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.gson.Gson;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.BibleChooserVerseActivity;
import com.prirotia.holyrics.activity.ImagePresentationActivity;
import com.prirotia.holyrics.activity.LyricsFullScreenActivity;
import com.prirotia.holyrics.activity.LyricsRemoteControlActivity;
import com.prirotia.holyrics.activity.LyricsSendStreamActivity;
import com.prirotia.holyrics.control.AppMessageController;
import com.prirotia.holyrics.control.MemberController;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.control.ReadyMessagesController;
import com.prirotia.holyrics.fragment.PlayListFragment;
import com.prirotia.holyrics.model.BibleSettings;
import com.prirotia.holyrics.model.Event;
import com.prirotia.holyrics.model.GridColumnsLength;
import com.prirotia.holyrics.model.Member;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.ScheduleSettings;
import com.prirotia.holyrics.model.Slides;
import com.prirotia.holyrics.model.WebServiceIpPort;
import com.prirotia.holyrics.model.enums.EnumFormattingPreference;
import com.prirotia.holyrics.model.enums.EnumLang;
import com.prirotia.holyrics.model.pojo.BibleVersion;
import com.prirotia.holyrics.model.pojo.ImageItemShowFile;
import com.prirotia.holyrics.model.pojo.Pair;
import com.prirotia.holyrics.modelinterface.GridViewBibleVersion;
import com.prirotia.holyrics.modelinterface.GridViewDefault;
import com.prirotia.holyrics.modelinterface.ListViewImages;
import com.prirotia.holyrics.modelinterface.ListViewImagesUri;
import com.prirotia.holyrics.modelinterface.ListViewReadyMessages;
import com.prirotia.holyrics.modelinterface.ListViewReorder;
import com.prirotia.holyrics.udp.UDPClient;
import com.prirotia.holyrics.util.function.BiConsumer;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.util.function.Function;
import com.prirotia.holyrics.util.function.Predicate;
import com.prirotia.holyrics.util.popup.PopupEditBibleBookLanguage;
import com.prirotia.holyrics.util.popup.PopupEditBibleBookOrder;
import com.prirotia.holyrics.webservice.ImageFileWSUtils;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.SendParamBible;
import com.prirotia.holyrics.webservice.WebServiceUtils;
import com.mobeta.android.dslv.DragSortListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds no fields, so every method depends only on its arguments and on what stored preferences
 * and the controllers return.
 */
public class PopUpFactory {

    /**
     * One-time help messages shown with a "do not show again" checkbox; each constant pairs a
     * string resource with a shared-preferences flag derived from the constant's name.
     */
    public enum EnumMsgDoNotAskAgain {
        SELECT_IMAGE_FOLDER(R.string.msg_help_select_image_folder),
        SEND_FILE_OR_FOLDER_TO_PC(R.string.msg_help_send_file_or_folder_to_pc);

        /**
         * String resource id, resolved against a Context only when getMsg is called.
         */
        public final int msg;

        private EnumMsgDoNotAskAgain(int msg) {
            this.msg = msg;
        }

        /**
         * Parses the text as HTML only when it begins with the exact prefix "<html>", so its tags
         * render; any other text, including "<HTML>...", is wrapped unchanged in a SpannableString
         * and shown literally.
         */
        public Spanned getMsg(Context context) {
            String msgText = context.getString(msg);
            if (msgText.startsWith("<html>")) {
                return Html.fromHtml(msgText);
            }
            return new SpannableString(msgText);
        }

        /**
         * Builds the preference key from the constant name, e.g. SELECT_IMAGE_FOLDER gives
         * "do_not_ask_again-SELECT_IMAGE_FOLDER"; renaming a constant means the previously stored
         * choice is no longer read.
         */
        private String getIdAskAgain() {
            return "do_not_ask_again-" + name();
        }

        /**
         * Defaults to true when nothing is stored, so a message keeps appearing until
         * doNotAskAgain has written false under the same key in the same "sharedPreferences" file.
         */
        public boolean isAskAgain(Context context) {
            SharedPreferences sharedpreferences;
            sharedpreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
            return sharedpreferences.getBoolean(getIdAskAgain(), true);
        }

        /**
         * Only ever stores false; nothing in this class writes true back, so once suppressed a
         * message stays suppressed.
         */
        public void doNotAskAgain(Context context) {
            SharedPreferences sharedpreferences;
            sharedpreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            // apply() queues the write asynchronously, so the method returns before the value
            // reaches disk.
            editor.putBoolean(getIdAskAgain(), false).apply();
        }

        /**
         * Either shows the message and runs the runnable only after OK, or runs it at once when
         * the message is suppressed; a null runnable is allowed on both paths.
         */
        public void show(Context context, Runnable runnable) {
            if (isAskAgain(context)) {
                msgWithDoNotShowAgain(context, this, runnable);
            } else if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Offers five things to do with one song. The radio button whose tag matches the stored
     * LYRICS_ACTION value (default "presentation") starts checked, and each new selection is saved
     * at once, so the choice persists even when the user cancels. On OK the checked option either
     * sends the song to chat, adds it to the personal list, or starts one of three activities with
     * the song as the "music" extra.
     */
    public static void lyricsAction(Context context, Music music, boolean extra) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        ScrollView scrollView = (ScrollView) View.inflate(context, R.layout.generate_presentation, null);
        final TextView message = (TextView) scrollView.findViewById(R.id.textViewMessage);
        final TextView messageExtra = (TextView) scrollView.findViewById(R.id.textViewMessageExtra);
        final RadioButton radioButtonPresentOnPC = (RadioButton) scrollView.findViewById(R.id.radioButtonPresentOnPC);
        final CheckBox checkBoxSelectSlide = (CheckBox) scrollView.findViewById(R.id.checkBoxSelectSlide);
        final RadioButton radioButtonFullScreen = (RadioButton) scrollView.findViewById(R.id.radioButtonFullScreen);
        final RadioButton radioButtonTransmit = (RadioButton) scrollView.findViewById(R.id.radioButtonTransmit);
        final RadioButton radioButtonSendViaChat = (RadioButton) scrollView.findViewById(R.id.radioButtonSendViaChat);
        final RadioButton radioButtonSendToMyList = (RadioButton) scrollView.findViewById(R.id.radioButtonSendToMyList);

        String type = Utils.EnumKeyList.LYRICS_ACTION.getKey(context, "presentation");
        List<RadioButton> listRadio = Arrays.asList(
                radioButtonPresentOnPC,
                radioButtonFullScreen,
                radioButtonTransmit,
                radioButtonSendViaChat,
                radioButtonSendToMyList);
        // When no button's tag matches the stored value, none starts checked, and OK then reaches
        // the final return without doing anything.
        for (RadioButton value : listRadio) {
            // The checked state is restored before the listener is attached, so restoring it
            // neither writes the preference back nor runs the listener.
            value.setChecked(type.equals(value.getTag()));
            value.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a button becoming checked writes its tag; a call with isChecked false
                    // just refreshes the checkbox below.
                    if (isChecked) {
                        Utils.EnumKeyList.LYRICS_ACTION.setKey(context, buttonView.getTag().toString());
                    }
                    // Selecting a slide only applies when presenting on the PC, so the checkbox is
                    // enabled only while that option is checked.
                    checkBoxSelectSlide.setEnabled(radioButtonPresentOnPC.isChecked());
                }
            });
        }
        // The checkbox is restored from its own key and persisted separately on every toggle,
        // independently of the radio choice.
        checkBoxSelectSlide.setChecked(Utils.EnumKeyList.LYRICS_ACTION_SELECT_SLIDE.getBooleanKey(context, false));
        checkBoxSelectSlide.setEnabled(radioButtonPresentOnPC.isChecked());
        checkBoxSelectSlide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.EnumKeyList.LYRICS_ACTION_SELECT_SLIDE.setBooleanKey(context, checkBoxSelectSlide.isChecked());
            }
        });
        message.setText(music.toStringBreakLine());
        // The extra block appears only when asked for and when FormatUtils returns non-empty text;
        // the message then loses its bottom padding so the two texts read as one block.
        if (extra) {
            CharSequence text = FormatUtils.fillExtra(music, context, true, true);
            if (text.length() > 0) {
                message.setPadding(message.getPaddingLeft(),
                        message.getPaddingTop(),
                        message.getPaddingRight(),
                        0);
                messageExtra.setVisibility(View.VISIBLE);
                messageExtra.setText(text);
            }
        }
        builder.setView(scrollView);
        builder.setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chat and personal-list choices finish inside the dialog and start no
                // activity.
                if (radioButtonSendViaChat.isChecked()) {
                    AppMessageController.send(context, music.toMusicJson());
                    toast(context, R.string.word_sent);
                    return;
                }
                if (radioButtonSendToMyList.isChecked()) {
                    sendToMyList(context, music);
                    return;
                }
                Intent intent;
                // Only the remote-control activity receives the "select-slide" flag; the
                // full-screen and stream activities get just the song.
                if (radioButtonPresentOnPC.isChecked()) {
                    intent = new Intent(context, LyricsRemoteControlActivity.class);
                    intent.putExtra("select-slide", checkBoxSelectSlide.isChecked());
                } else if (radioButtonFullScreen.isChecked()) {
                    intent = new Intent(context, LyricsFullScreenActivity.class);
                } else if (radioButtonTransmit.isChecked()) {
                    intent = new Intent(context, LyricsSendStreamActivity.class);
                } else {
                    return;
                }
                intent.putExtra("music", music);
                context.startActivity(intent);
            }
        }
        );
        builder.setNegativeButton(R.string.word_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }
        );
        builder.show();
    }

    /**
     * Ids of zero or below are ignored without feedback. A song already stored locally under its
     * id is added to the list immediately; otherwise it is saved first on a background thread, and
     * the list update and toast follow in onPostExecute on the UI thread.
     */
    private static void sendToMyList(Context context, Music music) {
        long musicId = music.getId();
        if (musicId <= 0) {
            return;
        }
        Music musicDB = MusicController.get(musicId);
        if (musicDB != null) {
            PlayListFragment.PlayListMusicMyListFragment.staticAddMusic(context, musicId);
            toast(context, R.string.word_sent);
            return;
        }
        // Waiting popup whose back-key hook is left empty; it is dismissed in onPostExecute once
        // the save has finished.
        final PopUpWaiting popUpWaiting = new PopUpWaiting(context) {
            @Override
            public void onKeyCodeBackPressed() {
            }
        };
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MusicController.add(context, music);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                popUpWaiting.dismiss();
                // Adds the id read before saving, so the list entry refers to the same id the song
                // carried when the dialog opened.
                PlayListFragment.PlayListMusicMyListFragment.staticAddMusic(context, musicId);
                toast(context, R.string.word_sent);
            }
        }.execute();
        // The popup is shown after the task starts; onPostExecute runs on the UI thread only after
        // this method has returned, so show always comes before dismiss.
        popUpWaiting.show();
    }

    /**
     * Read-only event popup with no buttons: the title is the event's date and time, the
     * description its name, and the info line is HTML from EventUtils. Because the dialog stays
     * cancelable, back or an outside tap closes it.
     */
    public static void event(Context context, Event event) {
        View view = View.inflate(context, R.layout.schedule_popup_event, null);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        TextView textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
        TextView textViewDate1 = (TextView) view.findViewById(R.id.textViewInfo);
        textViewTitle.setText(EventUtils.getDateString(EventUtils.EnumEventDateFormat.DATE_TIME, event));
        textViewDescription.setText(event.name);
        textViewDate1.setText(Html.fromHtml(EventUtils.generateHTMLInfo(context, event, false)));
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setView(view);
        alertBuilder.show();
    }

    /**
     * Gathers the book-chooser view mode, the column settings for the book grid and the number
     * grid, the book language and the book order. Every pick is held in local holders and nothing
     * is saved until OK, which writes them all and then runs ok.
     */
    public static void bibleBookChooserSettings(Context context, Runnable ok) {
        View view = View.inflate(context, R.layout.fragment_bible_chooser_book_settings, null);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroupView);
        TextView editTextColumnsBook = (TextView) view.findViewById(R.id.textViewColumnsBook);
        TextView editTextColumnsChaptersAndVerses = (TextView) view.findViewById(R.id.textViewColumnsChaptersAndVerses);
        TextView textViewLanguage = (TextView) view.findViewById(R.id.textViewLanguage);
        TextView textViewLanguageTitle = (TextView) view.findViewById(R.id.textViewLanguageTitle);
        TextView textViewOrder = (TextView) view.findViewById(R.id.textViewOrder);
        TextView textViewOrderTitle = (TextView) view.findViewById(R.id.textViewOrderTitle);

        // Checks the radio button whose tag equals the stored chooser view.
        Utils.checkTag(radioGroup, BibleChooserVerseActivity.getChooserBookView(context));

        // One-element arrays serve as mutable holders because the click lambdas can only capture
        // effectively final locals.
        final GridColumnsLength[] gridColumnsLengthArrayBook = new GridColumnsLength[]{BibleUtils.getGridColumnsLengthBooks(context)};
        final List<GridColumnsLength> gridColumnsLengthListBook = new ArrayList<>();
        // Each row becomes one option: {3, 5} is turned into new GridColumnsLength(3, 5), giving
        // six options in all.
        final int[][] columns = new int[][]{
            {3, 5},
            {4, 6},
            {5, 8},
            {6, 9},
            {7, 11},
            {8, 12}
        };
        for (int[] value : columns) {
            gridColumnsLengthListBook.add(new GridColumnsLength(value[0], value[1]));
        }

        editTextColumnsBook.setText(context.getText(R.string.word_books) + ": " + gridColumnsLengthArrayBook[0]);
        editTextColumnsBook.setOnClickListener((View v) -> {
            DialogInterface.OnClickListener onClickListener = (DialogInterface dialog, int which) -> {
                dialog.dismiss();
                gridColumnsLengthArrayBook[0] = gridColumnsLengthListBook.get(which);
                editTextColumnsBook.setText(context.getText(R.string.word_books) + "  " + gridColumnsLengthArrayBook[0]);
            };
            // The current value is preselected through indexOf; a stored value not equal to any
            // option gives -1, and the list then opens with nothing checked.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.word_select)
                    .setSingleChoiceItems(new ArrayAdapter(context, R.layout.simple_list_item, gridColumnsLengthListBook),
                            gridColumnsLengthListBook.indexOf(gridColumnsLengthArrayBook[0]),
                            onClickListener
                    )
                    .setNegativeButton(R.string.word_cancel, null)
                    .show();
        });
        // Stays null unless the user picks a language, and that null is what
        // PopupEditBibleBookLanguage.set receives on OK.
        final EnumLang[] enumLangCurrent = new EnumLang[]{null};
        View.OnClickListener onTextChangeLanguage = v -> {
            PopupEditBibleBookLanguage
            .chooser(context, (enumLang) -> {
                enumLangCurrent[0] = enumLang;
                textViewLanguage.setText(enumLang.toString());
            });
        };
        textViewLanguage.setText(EnumLang.getLang(context).toString());
        textViewLanguage.setOnClickListener(onTextChangeLanguage);
        textViewLanguageTitle.setOnClickListener(onTextChangeLanguage);

        final String[] enumBookOrderCurrent = new String[]{null};
        final Map<String, String> availableBookOrder = PopupEditBibleBookOrder.getAvailableBookOrder(context);
        // Maps an order key to its display label, falling back to the "automatic" entry when the
        // key's label is not accepted by StrUtils.accept; e.g. a key that is absent from the map
        // shows the automatic label.
        Function<String, String> getValue = (key) -> {
            String val = availableBookOrder.get(key);
            if (!StrUtils.accept(val)) {
                val = availableBookOrder.get("automatic");
            }
            return val;
        };
        View.OnClickListener onTextChangeOrder = (v) -> {
            PopupEditBibleBookOrder
            .chooser(context, (key) -> {
                enumBookOrderCurrent[0] = key;
                textViewOrder.setText(getValue.apply(key));
            });
        };
        // The label starts from the stored order type, but enumBookOrderCurrent stays null until
        // the user picks, so an untouched order passes null to PopupEditBibleBookOrder.set.
        textViewOrder.setText(getValue.apply(BibleSettingsUtils.getBookOrderType()));
        textViewOrder.setOnClickListener(onTextChangeOrder);
        textViewOrderTitle.setOnClickListener(onTextChangeOrder);

        final GridColumnsLength[] gridColumnsLengthArrayNumbers = new GridColumnsLength[]{BibleUtils.getGridColumnsLengthNumbers(context)};
        final List<GridColumnsLength> gridColumnsLengthListNumbers = new ArrayList<>();
        // Eight options pairing n with 2n, from (3, 6) up to (10, 20).
        for (int i = 3; i <= 10; i++) {
            gridColumnsLengthListNumbers.add(new GridColumnsLength(i, i * 2));
        }
        editTextColumnsChaptersAndVerses.setText(context.getText(R.string.word_numbers) + "  " + gridColumnsLengthArrayNumbers[0]);
        editTextColumnsChaptersAndVerses.setOnClickListener((View v) -> {
            DialogInterface.OnClickListener onClickListener = (DialogInterface dialog, int which) -> {
                dialog.dismiss();
                gridColumnsLengthArrayNumbers[0] = gridColumnsLengthListNumbers.get(which);
                editTextColumnsChaptersAndVerses.setText(context.getText(R.string.word_numbers) + ": " + gridColumnsLengthArrayNumbers[0]);
            };
            new AlertDialog.Builder(context)
                    .setTitle(R.string.word_select)
                    .setSingleChoiceItems(new ArrayAdapter(context, R.layout.simple_list_item, gridColumnsLengthListNumbers),
                            gridColumnsLengthListNumbers.indexOf(gridColumnsLengthArrayNumbers[0]),
                            onClickListener
                    )
                    .setNegativeButton(R.string.word_cancel, null)
                    .show();
        });
        // which == -1 is DialogInterface.BUTTON_POSITIVE; Cancel shares this listener and saves
        // nothing. The view mode is read from the checked radio tag, with "list" passed as the
        // default.
        DialogInterface.OnClickListener onClick = (DialogInterface dialog, int which) -> {
            if (which == -1) {
                Utils.EnumKeyList.CHOOSER_BOOK_VIEW.setKey(context, Utils.idToTag(radioGroup, "list"));
                BibleUtils.setGridColumnsLengthBooks(context, gridColumnsLengthArrayBook[0]);
                BibleUtils.setGridColumnsLengthNumbers(context, gridColumnsLengthArrayNumbers[0]);
                PopupEditBibleBookLanguage.set(context, enumLangCurrent[0]);
                PopupEditBibleBookOrder.set(context, enumBookOrderCurrent[0]);
                ok.run();
            }
        };
        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.word_ok, onClick)
                .setNegativeButton(R.string.word_cancel, onClick)
                .show();
    }

    /**
     * Edits bibleSettings in place and runs runnable only on OK. It shows nothing unless there are
     * at least three version names, since the three version radio buttons read getVersion(0), (1)
     * and (2).
     */
    public static void remoteControlBibleSettings(Context context, BibleSettings bibleSettings, Runnable runnable) {
        if (bibleSettings.getVersionsName().size() < 3) {
            return;
        }
        View view = View.inflate(context, R.layout.fragment_remote_control_bible_settings, null);
        RadioGroup radioGroupDisplayedVerses = (RadioGroup) view.findViewById(R.id.radioGroupDisplayedVerses);
        RadioGroup radioGroupVersion = (RadioGroup) view.findViewById(R.id.radioGroupVersion);
        GridView gridViewBibleVersion = (GridView) view.findViewById(R.id.gridViewBibleVersion);
        GridView gridViewBibleShortCut = (GridView) view.findViewById(R.id.gridViewBibleShortcut);
        CheckBox checkBoxShowOnlyReference = (CheckBox) view.findViewById(R.id.checkBoxShowOnlyReference);

        final List<String> tags = Arrays.asList(new String[]{"one", "two", "three"});

        // Converts the 1-based displayed-verses count to a tag index, e.g. displayed 2 gives index
        // 1 and tag "two"; Utils.range bounds it to the three tags.
        int newVal = Utils.range(bibleSettings.getDisplayed() - 1, 0, tags.size() - 1);
        Utils.checkTag(radioGroupDisplayedVerses, tags.get(newVal));
        // The version group always starts at "one", while the displayed-verses group is restored
        // from the settings.
        Utils.checkTag(radioGroupVersion, "one");
        RadioButton radioButtonVersion1 = (RadioButton) radioGroupVersion.findViewById(R.id.radioButtonVersion1);
        radioButtonVersion1.setText(bibleSettings.getVersion(0));
        RadioButton radioButtonVersion2 = (RadioButton) radioGroupVersion.findViewById(R.id.radioButtonVersion2);
        radioButtonVersion2.setText(bibleSettings.getVersion(1));
        RadioButton radioButtonVersion3 = (RadioButton) radioGroupVersion.findViewById(R.id.radioButtonVersion3);
        radioButtonVersion3.setText(bibleSettings.getVersion(2));
        // Landscape gets 5 version columns and 2 shortcut columns, other orientations 3 and 1; if
        // reading the configuration throws, the layout's own column counts stay.
        try {
            int orientation = context.getResources().getConfiguration().orientation;
            boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            gridViewBibleVersion.setNumColumns(isLandscape ? 5 : 3);
            gridViewBibleShortCut.setNumColumns(isLandscape ? 2 : 1);
        } catch (Exception ex) {
        }
        // Both grids share one BibleSettings and show its versions filtered by type, "default" and
        // "shortcut".
        gridViewBibleVersion.setAdapter(new GridViewBibleVersion(context, bibleSettings.getBibleVersionsFilterByType("default"), bibleSettings));
        gridViewBibleShortCut.setAdapter(new GridViewBibleVersion(context, bibleSettings.getBibleVersionsFilterByType("shortcut"), bibleSettings));

        // With a non-empty version list the two grids replace the version label and radio group;
        // otherwise the radio group is what the user picks from.
        if (!bibleSettings.getBibleVersions().isEmpty()) {
            view.findViewById(R.id.textViewVersion).setVisibility(View.GONE);
            radioGroupVersion.setVisibility(View.GONE);
            gridViewBibleVersion.setVisibility(View.VISIBLE);
            gridViewBibleShortCut.setVisibility(View.VISIBLE);
            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // A tap in either grid makes that item the current version, and then both
                        // adapters refresh so the selection shows in both grids; a failed cast or
                        // lookup skips the change but still refreshes.
                        BibleVersion bibleVersion = (BibleVersion) ((GridViewBibleVersion) parent.getAdapter()).getItem(position);
                        bibleSettings.setCurrentVersion(bibleVersion);
                    } catch (Exception ex) {
                    }
                    GridViewBibleVersion gAdapter = (GridViewBibleVersion) gridViewBibleVersion.getAdapter();
                    gAdapter.notifyDataSetChanged();
                    gAdapter = (GridViewBibleVersion) gridViewBibleShortCut.getAdapter();
                    gAdapter.notifyDataSetChanged();
                }
            };
            gridViewBibleVersion.setOnItemClickListener(onItemClickListener);
            gridViewBibleShortCut.setOnItemClickListener(onItemClickListener);
        }

        checkBoxShowOnlyReference.setChecked(bibleSettings.isOnlyReference());

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == -1) {
                    // Turns tags back into 1-based counts, e.g. "three" gives indexOf 2 plus 1, so
                    // 3.
                    bibleSettings.setDisplayed(tags.indexOf(Utils.idToTag(radioGroupDisplayedVerses, "one")) + 1);
                    // When the grids have replaced the radio group, the hidden group still holds
                    // "one", so setVersion receives 1 here.
                    bibleSettings.setVersion(tags.indexOf(Utils.idToTag(radioGroupVersion, "one")) + 1);
                    bibleSettings.setOnlyReference(checkBoxShowOnlyReference.isChecked());
                    runnable.run();
                }
            }
        };
        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.word_ok, onClickListener)
                .setNegativeButton(R.string.word_cancel, onClickListener)
                .show();
    }

    /**
     * Shows items as a grid built from rows and passes the tapped item to callback. Items for
     * which selected returns true are highlighted, and a null predicate highlights nothing. Only
     * Cancel is offered besides tapping an item.
     */
    public static <T> void itemChooserGrid(Context context, String title, T[][] items, Predicate<T> selected, Consumer<T> callback) {
        View view = View.inflate(context, R.layout.item_chooser_grid_default, null);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        GridView gridViewDefault = (GridView) view.findViewById(R.id.gridViewDefault);
        textViewTitle.setText(title);
        // Uses the longest row as the column count, e.g. rows of 3, 5 and 2 items give 5 columns.
        int columns = 0;
        for(T[] def : items) {
            columns = Math.max(columns, def.length);
        }
        gridViewDefault.setNumColumns(columns);
        gridViewDefault.setAdapter(new GridViewDefault<T>(context, items) {
            @Override
            public boolean isSelected(T param) {
                return selected != null && selected.test(param);
            }
        });
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        // The dialog is created before the click listener is attached so the listener can dismiss
        // it.
        AlertDialog alert = new AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(R.string.word_cancel, onClickListener)
                .create();
        gridViewDefault.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The adapter is refreshed before callback runs; any exception from the cast
                    // or the callback is swallowed, and the finally block still closes the dialog.
                    GridViewDefault<T> gAdapter = (GridViewDefault<T>) parent.getAdapter();
                    ((GridViewDefault<T>) gridViewDefault.getAdapter()).notifyDataSetChanged();
                    callback.accept((T) gAdapter.getItem(position));
                } catch (Exception ex) {
                } finally {
                    try {
                        alert.dismiss();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        );
        alert.show();
    }
    
    /**
     * Hands the Uris to the image presentation activity as an array; an empty list still starts
     * the activity, with an empty array.
     */
    public static void showImageFromUri(Context context, List<Uri> images) {
        Intent intent = new Intent(context, ImagePresentationActivity.class);
        // TYPE_URI marks a Uri array in "list"; showImage uses TYPE_FILE with a cache id.
        intent.putExtra("type", ImagePresentationActivity.TYPE_URI);
        intent.putExtra("list", images.toArray(new Uri[images.size()]));
        context.startActivity(intent);
    }
    
    /**
     * Presents images one at a time from a single-choice dialog. Picking an entry loads that image
     * as base64 and sends it through ImageFileWSUtils.show with a "bytes64;" prefix. Closing with
     * the button or cancelling calls actionExit, and volume keys can step through the list when
     * enabled.
     */
    public static void showImageFromUri2(final Context context, List<Uri> list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.word_presenting);
        // Copies the caller's list, so later changes to the original do not shift the indexes used
        // here.
        final List<Uri> images = new ArrayList<>(list);
        // Must return before images.get(0) further down, which would throw on an empty list.
        if (images.isEmpty()) {
            Toast.makeText(context, R.string.msg_empty_list, Toast.LENGTH_LONG).show();
            return;
        }
        final ListViewImagesUri listViewImagesUri = new ListViewImagesUri(context, images);
        final DialogInterface.OnClickListener ok = (DialogInterface dialog, int which) -> {
            dialog.dismiss();
            ImageFileWSUtils.actionExit(context, "");
        };
        final DialogInterface.OnCancelListener onCancelListener = (DialogInterface dialog) -> {
            ImageFileWSUtils.actionExit(context, "");
        };
        final Consumer<Uri> show = (Uri uri) -> {
            // A null base64 result shows a not-found toast and sends nothing.
            String base64 = ImageFileWSUtils.getBase64(context, uri);
            if (base64 == null) {
                Toast.makeText(context, R.string.msg_item_not_found, Toast.LENGTH_LONG).show();
            } else {
                ImageFileWSUtils.show(context, "bytes64;" + base64, 0);
            }
        };
        final DialogInterface.OnClickListener onClickListener = (DialogInterface dialog, int which) -> {
            // Ignores indexes outside the list, since the dialog can report other values through
            // which.
            if (which < 0 || which >= images.size()) {
                return;
            }
            listViewImagesUri.setSelectedIndex(which);
            show.accept(images.get(which));
        };
        builder.setSingleChoiceItems(listViewImagesUri, 0, onClickListener)
                .setPositiveButton(R.string.word_close, ok)
                .setOnCancelListener(onCancelListener);
        // Volume keys become previous and next only while volume control is enabled; returning
        // false otherwise leaves them to the system. Only ACTION_DOWN is handled, and when
        // Utils.blockVolume() returns true the key is consumed without moving.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (!SettingsCache.isVolumeControl(context)) {
                    return false;
                }
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        if (Utils.blockVolume()) {
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                            listViewImagesUri.previous();
                            // The index is read back after moving and bounded by Utils.range
                            // before it is used, so images.get is not called with an index outside
                            // the list.
                            show.accept(images.get(Utils.range(listViewImagesUri.getSelectedIndex(), 0, images.size() - 1)));
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                            listViewImagesUri.next();
                            show.accept(images.get(Utils.range(listViewImagesUri.getSelectedIndex(), 0, images.size() - 1)));
                            return true;
                        }
                }
                return false;
            }
        });
        // The first image is sent before the dialog appears, matching the preselected index 0 in
        // setSingleChoiceItems.
        show.accept(images.get(0));
        builder.show();
    }

    /**
     * Puts the list into CacheTransfer under a fresh random UUID and sends only that id in the
     * Intent, so the items need not be stored in the Intent themselves. Any exception is swallowed
     * and nothing opens.
     */
    public static void showImage(Context context, List<? extends ImageItemShowFile> list) {
        try {
            Intent intent = new Intent(context, ImagePresentationActivity.class);
            intent.putExtra("type", ImagePresentationActivity.TYPE_FILE);
            String id = UUID.randomUUID().toString();
            CacheTransfer.put(id, list);
            intent.putExtra("list_transfer_cache", id);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Same dialog presenter as showImageFromUri2, but for server-side images. names labels the
     * rows and paths holds the parallel values passed straight to ImageFileWSUtils.show, so the
     * two lists must have equal sizes.
     */
    public static void showImage2(final Context context, List<String> list, List<String> list2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.word_presenting);
        final List<String> names = new ArrayList<>(list);
        final List<String> paths = new ArrayList<>(list2);
        // Lists of different lengths would pair a label with the wrong path, so they are rejected
        // with an error toast before anything is shown.
        if (names.size() != paths.size()) {
            Toast.makeText(context, R.string.msg_error_in_request_try_again, Toast.LENGTH_LONG).show();
            return;
        }
        if (paths.isEmpty()) {
            Toast.makeText(context, R.string.msg_empty_list, Toast.LENGTH_LONG).show();
            return;
        }
        final ListViewImages listViewImages = new ListViewImages(context, names);
        final DialogInterface.OnClickListener ok = (DialogInterface dialog, int which) -> {
            dialog.dismiss();
            ImageFileWSUtils.actionExit(context, "");
        };
        final DialogInterface.OnCancelListener onCancelListener = (DialogInterface dialog) -> {
            ImageFileWSUtils.actionExit(context, "");
        };
        // The row index selects both the highlighted label and the path sent, which is why the two
        // lists must stay aligned.
        final DialogInterface.OnClickListener onClickListener = (DialogInterface dialog, int which) -> {
            if (which < 0 || which >= paths.size()) {
                return;
            }
            listViewImages.setSelectedIndex(which);
            ImageFileWSUtils.show(context, paths.get(which));
        };
        builder.setSingleChoiceItems(listViewImages, 0, onClickListener)
                .setPositiveButton(R.string.word_close, ok)
                .setOnCancelListener(onCancelListener);
        // Same volume-key stepping as in showImageFromUri2, but it sends paths instead of base64
        // data.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (!SettingsCache.isVolumeControl(context)) {
                    return false;
                }
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        if (Utils.blockVolume()) {
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                            listViewImages.previous();
                            ImageFileWSUtils.show(context, paths.get(Utils.range(listViewImages.getSelectedIndex(), 0, paths.size() - 1)));
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                            listViewImages.next();
                            ImageFileWSUtils.show(context, paths.get(Utils.range(listViewImages.getSelectedIndex(), 0, paths.size() - 1)));
                            return true;
                        }
                }
                return false;
            }
        });
        // Sends the first path before showing the dialog so it matches the preselected row 0.
        ImageFileWSUtils.show(context, paths.get(0));
        builder.show();
    }

    /**
     * Can be called from any thread: the dialog is built inside Utils.runOnUIThread. runnable runs
     * only when OK is pressed and is posted again to the UI thread; closing the dialog with back
     * or an outside tap skips it.
     */
    public static void msg(Context context, CharSequence msg, final Runnable runnable) {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = null;
                alertDialog = new AlertDialog.Builder(context)
                        .setMessage(msg);
                alertDialog.setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.runOnUIThread(runnable);
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Resolves the string resource on the calling thread, then delegates to the CharSequence
     * version.
     */
    public static void msg(Context context, int msg, Runnable runnable) {
        msg(context, context.getString(msg), runnable);
    }

    public static void msg(Context context, CharSequence msg) {
        msg(context, msg, null);
    }

    public static void msg(Context context, int msg) {
        msg(context, msg, null);
    }

    /**
     * Short toast posted to the UI thread, so background code can call it directly.
     */
    public static void toast(final Context context, final String msg) {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void toast(Context context, int msg) {
        toast(context, context.getString(msg));
    }

    /**
     * Searches for servers over UDP in the background behind a waiting popup, then offers a list:
     * "automatic", each IP found, and "add manually" last. For example, with two servers found the
     * list has 4 rows; index 2 picks servers.get(1), index 3 opens manual entry, and index 0
     * stores "automatic".
     */
    public static void changeServerIP(Context context, final Runnable callback) {
        final PopUpWaiting popUpWaiting = new PopUpWaiting(context) {
            @Override
            public void onKeyCodeBackPressed() {
            }
        };
        new AsyncTask<Void, Void, List<WebServiceIpPort>>() {
            @Override
            protected List<WebServiceIpPort> doInBackground(Void... params) {
                return UDPClient.searchServers(context);
            }

            @Override
            protected void onPostExecute(final List<WebServiceIpPort> servers) {
                super.onPostExecute(servers);
                popUpWaiting.dismiss();
                // The labels wrap the found servers, so a list index i from 1 to servers.size()
                // maps to servers.get(i - 1).
                final List<String> ips = new ArrayList<>();
                ips.add(context.getString(R.string.word_automatic));
                for (WebServiceIpPort value : servers) {
                    ips.add(value.ip);
                }
                ips.add(context.getString(R.string.msg_manually_add));
                final BiConsumer<Integer, String> chooserConsumer = new BiConsumer<Integer, String>() {
                    @Override
                    public void accept(Integer index, String new_) {
                        try {
                            // A negative index means nothing was chosen; any exception while
                            // applying the choice is swallowed.
                            if (index < 0) {
                                return;
                            }
                            // The last row is always the manual entry; with no servers found it is
                            // index 1.
                            if (index >= ips.size() - 1) {
                                inputWebServiceIpManually(context, callback);
                                return;
                            }
                            String ip = index == 0 ? "automatic" : servers.get(index - 1).ip;
                            // The automatic row always stores winServer as true; a found server
                            // passes its own flag.
                            boolean winServer = (index == 0 || servers.get(index - 1).winServer == true);
                            UDPClient.setServerIP(context, ip);
                            UDPClient.setWinServer(context, winServer);
                            callback.run();
                        } catch (Exception ex) {
                        }
                    }
                };
                new ListItemChooser<String>(context, ips)
                        .setConsumer(chooserConsumer)
                        .show();
            }
        }.execute();
        popUpWaiting.show();
    }

    /**
     * Prefills the stored IP only when it contains a ".", so a stored value such as "automatic"
     * opens the field empty. The entered text is stored as typed, and the yes/no answer sets the
     * winServer flag: yes (which == -1) gives true, no gives false.
     */
    public static void inputWebServiceIpManually(final Context context, final Runnable callback) {
        String serverIP = UDPClient.getServerIP(context);
        if (!serverIP.contains(".")) {
            serverIP = "";
        }
        // The confirmation is not cancelable and has no Cancel button, so once an IP is entered
        // one of the two answers always saves it and runs callback.
        PopUpFactory.inputNumberDialog(context, "IP", serverIP, (final String param) -> {
            PopUpFactory.confirmYesNoWithoutCancel(context, R.string.msg_ask_is_win, (DialogInterface dialog, int which) -> {
                UDPClient.setServerIP(context, param);
                UDPClient.setWinServer(context, which == -1);
                callback.run();
            });
        });
    }

    /**
     * Not cancelable, so only OK closes it and callback always runs when the dialog goes away. The
     * checkbox state is saved only when checked; an unchecked box leaves the flag as it was.
     */
    public static void msgWithDoNotShowAgain(Context context, EnumMsgDoNotAskAgain msgType, Runnable callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.msg_with_do_not_show_again, null);
        TextView textView = (TextView) layout.findViewById(R.id.textView);
        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBox);
        textView.setText(msgType.getMsg(context));
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (checkBox.isChecked()) {
                    msgType.doNotAskAgain(context);
                }
                if (callback != null) {
                    callback.run();
                }
            }
        }
        );
        builder.show();
    }

    /**
     * One listener receives all three buttons and tells them apart by which: BUTTON_POSITIVE is
     * -1, BUTTON_NEGATIVE -2 and BUTTON_NEUTRAL -3. Closing with back or an outside tap calls no
     * button listener.
     */
    public static void confirmYesNo(Context context, String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.word_to_confirm)
                .setMessage(msg)
                .setNegativeButton(R.string.word_no, listener)
                .setNeutralButton(R.string.word_cancel, listener)
                .setPositiveButton(R.string.word_yes, listener)
                .show();
    }

    public static void confirmYesNo(Context context, int msg, DialogInterface.OnClickListener listener) {
        confirmYesNo(context, context.getString(msg), listener);
    }

    /**
     * Not cancelable and with no Cancel button, so the user must answer yes or no and the listener
     * is always called once.
     */
    public static void confirmYesNoWithoutCancel(Context context, String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.word_to_confirm)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(R.string.word_no, listener)
                .setPositiveButton(R.string.word_yes, listener)
                .show();
    }

    /**
     * Asks whether to cancel; onCancel runs only on yes (which == -1), and the dialog cannot be
     * dismissed any other way.
     */
    public static void cancelDialog(Context context, Runnable onCancel) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == -1) {
                    onCancel.run();
                }
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(R.string.word_cancel)
                .setCancelable(false)
                .setNegativeButton(R.string.word_no, listener)
                .setPositiveButton(R.string.word_yes, listener)
                .show();
    }

    public static void confirmYesNoWithoutCancel(Context context, int msg, DialogInterface.OnClickListener listener) {
        confirmYesNoWithoutCancel(context, context.getString(msg), listener);
    }

    /**
     * runnable runs only on OK; Cancel has a null listener and simply closes the dialog.
     */
    public static void confirm(Context context, String msg, final Runnable runnable) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.word_to_confirm)
                .setMessage(msg)
                .setNegativeButton(R.string.word_cancel, null)
                .setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runnable.run();
                    }
                }
                ).show();
    }

    public static void confirm(Context context, int msg, Runnable runnable) {
        confirm(context, context.getString(msg), runnable);
    }

    /**
     * Asks whether to send a file or a folder and reports "file" or "folder" to callback.
     */
    public static void sendFileOrFoldAction(Context context, Consumer<String> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.send_file_or_fold, null);
        builder.setView(layout);
        builder.setNegativeButton(R.string.word_cancel, null);
        // Created before the buttons are wired so their handler can dismiss it; custom buttons in
        // the layout do not close the dialog by themselves.
        final AlertDialog dialog = builder.create();
        Button buttonFile = (Button) layout.findViewById(R.id.buttonFile);
        Button buttonFolder = (Button) layout.findViewById(R.id.buttonFolder);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (view == buttonFile) {
                    callback.accept("file");
                } else if (view == buttonFolder) {
                    // The folder choice first goes through the one-time help message, so callback
                    // receives "folder" only after that message is acknowledged or at once when it
                    // is suppressed.
                    EnumMsgDoNotAskAgain.SEND_FILE_OR_FOLDER_TO_PC.show(context, new Runnable() {
                        @Override
                        public void run() {
                            callback.accept("folder");
                        }
                    });
                }
            }
        };
        buttonFile.setOnClickListener(onClickListener);
        buttonFolder.setOnClickListener(onClickListener);
        dialog.show();
    }

    /**
     * Two layout buttons map to the fixed source keys "holyrics" and "google"; the dialog is
     * dismissed before callback runs.
     */
    public static void webSearchSelectSource(Context context, Consumer<String> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.web_search_source, null);
        builder.setView(layout);
        builder.setNegativeButton(R.string.word_cancel, null);
        final AlertDialog dialog = builder.create();
        Button buttonHolyrics = (Button) layout.findViewById(R.id.buttonHolyrics);
        Button buttonGoogle = (Button) layout.findViewById(R.id.buttonGoogle);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (view == buttonHolyrics) {
                    callback.accept("holyrics");
                } else if (view == buttonGoogle) {
                    callback.accept("google");
                }
            }
        };
        buttonHolyrics.setOnClickListener(onClickListener);
        buttonGoogle.setOnClickListener(onClickListener);
        dialog.show();
    }

    /**
     * Lets the user pick one of four formatting preferences, each button showing the preference
     * name and its example text, and passes the chosen enum value to callback after dismissing.
     */
    public static void webSearchSelectFormatting(Context context, Consumer<EnumFormattingPreference> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.web_search_holyrics_formatting, null);
        builder.setView(layout);
        builder.setNegativeButton(R.string.word_cancel, null);
        final AlertDialog dialog = builder.create();
        Button buttonS4 = (Button) layout.findViewById(R.id.buttonS4);
        Button buttonS2 = (Button) layout.findViewById(R.id.buttonS2);
        Button buttonW2 = (Button) layout.findViewById(R.id.buttonW2);
        Button buttonP2 = (Button) layout.findViewById(R.id.buttonP2);
        List<Pair<Button, EnumFormattingPreference>> list = new ArrayList<>();
        list.add(Pair.create(buttonS4, EnumFormattingPreference.S4));
        list.add(Pair.create(buttonS2, EnumFormattingPreference.S2));
        list.add(Pair.create(buttonW2, EnumFormattingPreference.W2));
        list.add(Pair.create(buttonP2, EnumFormattingPreference.P2));
        // The loop variable is final so each click lambda captures its own pair.
        for (final Pair<Button, EnumFormattingPreference> value : list) {
            // Renders the name in bold, then a small line break made tiny by five nested small
            // tags, then the example inside the remaining two smalls. Newlines become "<br />"
            // because HTML ignores raw line breaks; the five opened small tags are closed three
            // and then two.
            Spanned spanned = Html.fromHtml(
                    "<b>"
                    + value.getVal()
                    + "</b><small><small><small><small><small><br /> <br /></small></small></small>"
                    + value.getVal().getExample().replace("\n", "<br />")
                    + "</small></small>");
            value.getKey().setText(spanned);
            value.getKey()
                    .setOnClickListener(
                            (View v) -> {
                                dialog.dismiss();
                                callback.accept(value.getVal());
                            }
                    );
        }
        dialog.show();
    }

    /**
     * Shows a drag-to-reorder list. Only drops act: each one moves the row in the adapter and then
     * reports the same from and to through listener.drag. callback runs on any dismissal, whether
     * from the Close button, back or an outside tap.
     */
    public static void reorderListView(Context context, List<ListViewReorder.Item> items, DragSortListView.DragListener listener, Runnable callback) {
        // An empty list never opens the dialog, so callback does not run in that case either.
        if (!UtilsUI.validateEmpty(context, items)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.reorder_list_view, null);
        final DragSortListView listView = (DragSortListView) layout.findViewById(R.id.listView);
        final ListViewReorder adapter = new ListViewReorder(context, items);
        listView.setAdapter(adapter);
        listView.setDragSortListener(new DragSortListView.DragSortListener() {

            @Override
            public void drag(int from, int to) {
            }

            // drag and remove are left empty, so intermediate drag positions and remove gestures
            // change nothing.
            @Override
            public void drop(int from, int to) {
                adapter.change(from, to);
                listener.drag(from, to);
            }

            @Override
            public void remove(int index) {
            }
        });
        builder.setTitle(R.string.msg_sort_list);
        builder.setView(layout);
        builder.setPositiveButton(R.string.word_close, null);
        // Registered on the builder so it fires for every way the dialog closes, not only for the
        // Close button.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.run();
                }
            }
        });
        builder.show();
    }

    /**
     * Text prompt whose result is trimmed before reaching consumer. The multiline mode adds
     * sentence capitalisation, allows up to 6 visible lines and removes the Enter action so Enter
     * inserts a newline; otherwise the field is a single line. consumer runs only on OK.
     */
    public static void inputDialog(Context context, String title, String value, boolean multiline, Consumer<String> consumer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        final EditText input = new EditText(context);
        input.setInputType(multiline
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                : InputType.TYPE_CLASS_TEXT);
        input.setMaxLines(multiline ? 6 : 1);
        if (multiline) {
            input.setSingleLine(false);
            input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        }
        input.setText(value);
        // Places the cursor after the prefilled text.
        input.setSelection(input.getText().length());
        builder.setView(input);
        builder.setPositiveButton(R.string.word_ok, (DialogInterface dialog, int i) -> {
            // consumer runs before the keyboard is closed, with the 200 passed as the delay
            // argument.
            consumer.accept(input.getText().toString().trim());
            Utils.closeKeyboard(context, input, 200);
        });
        builder.setNegativeButton(R.string.word_cancel, null);
        AlertDialog d = builder.create();
        // The keyboard is requested only once the dialog is shown, since the field is not attached
        // to a window before that.
        d.setOnShowListener((DialogInterface dialog) -> {
            Utils.openKeyboard(context, input, 200);
        });
        d.show();
    }

    public static void inputDialog(Context context, String title, Consumer<String> consumer) {
        inputDialog(context, title, "", false, consumer);
    }

    /**
     * Single-line prompt using the phone input class, so a dial-pad style keyboard is offered; the
     * text is only trimmed, not checked, before consumer receives it on OK.
     */
    public static void inputNumberDialog(Context context, String title, String value, Consumer<String> consumer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setMaxLines(1);
        input.setTextSize(20);
        input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        input.setText(value);
        input.setSelection(input.getText().length());
        builder.setView(input);
        // Both OK and Cancel close the keyboard, so it does not stay open after the dialog is
        // gone.
        builder.setPositiveButton(R.string.word_ok, (DialogInterface dialog, int i) -> {
            consumer.accept(input.getText().toString().trim());
            Utils.closeKeyboard(context, input, 200);
        });
        builder.setNegativeButton(R.string.word_cancel, (DialogInterface dialog, int i) -> {
            Utils.closeKeyboard(context, input, 200);
        });
        AlertDialog d = builder.create();
        d.setOnShowListener((DialogInterface dialog) -> {
            Utils.openKeyboard(context, input, 200);
        });
        d.show();
    }

    /**
     * Edits the chat user name and the notification switch; on OK the name is saved when not
     * blank, the switch is always saved, and then runnable runs if given.
     */
    public static void chatSettings(Context context, Runnable runnable) {
        final View view = View.inflate(context, R.layout.menu_chat_settings, null);
        final EditText editTextName = (EditText) view.findViewById(R.id.editTextName);
        final Switch switchNotification = (Switch) view.findViewById(R.id.switchNotification);
        editTextName.setText(Utils.getUsername(context));
        editTextName.setSelection(editTextName.getText().length());
        switchNotification.setChecked(Utils.EnumKeyList.CHAT_NOTIFICATION.getBooleanKey(context, true));
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == -1) {
                    String name = editTextName.getText().toString().trim();
                    // trim() does not strip U+00A0, so a name made only of non-breaking spaces
                    // survives the trim; removing them here treats it as blank and keeps the old
                    // name.
                    if (!name.replace("\u00A0", "").isEmpty()) {
                        Utils.EnumKeyList.CHAT_USERNAME.setKey(context, name);
                    }
                    Utils.EnumKeyList.CHAT_NOTIFICATION.setBooleanKey(context, switchNotification.isChecked());
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }
        };
        final AlertDialog alert = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.word_ok, onClickListener)
                .setNegativeButton(R.string.word_cancel, onClickListener)
                .create();
        // Hides the keyboard on every dismissal, including Cancel and back.
        alert.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Utils.hideKeyboard(context, editTextName);
                    }
                }
        );
        alert.show();
        // Focus and keyboard are requested after show, once the field is attached to the dialog
        // window.
        editTextName.requestFocus();
        Utils.showKeyboard(context, editTextName);
    }

    /**
     * Quick reply box: the send button sends the typed text through AppMessageController and
     * closes the dialog, and a tap on the field's left icon opens the ready-message chooser.
     */
    public static void chatReply(Context context) {
        final View view = View.inflate(context, R.layout.appmessage_reply, null);
        final EditText editTextSend = (EditText) view.findViewById(R.id.editTextSend);
        final ImageButton imageButtonSend = (ImageButton) view.findViewById(R.id.imageButtonChatSend);
        editTextSend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // a tap on the left compound drawable opens the ready messages
                        int rightOfLeftDrawable = editTextSend.getCompoundDrawables()[0].getBounds().width();
                        rightOfLeftDrawable += editTextSend.getPaddingStart();
                        rightOfLeftDrawable += editTextSend.getCompoundDrawablePadding();
                        // The icon area runs from the left edge to the drawable width plus start
                        // padding plus drawable padding, e.g. 48 + 16 + 8 means taps with x up to
                        // 72 open the chooser. Without a left drawable the lookup throws, the
                        // catch swallows it, and the tap is handled normally.
                        if (event.getX() <= rightOfLeftDrawable) {
                            PopUpFactory.readyMessagesChooser(context, new BiConsumer<String, Boolean>() {
                                @Override
                                public void accept(String text, Boolean send) {
                                    // send == true fills the box and clicks send, which sends and
                                    // closes this dialog; otherwise the text is inserted at the
                                    // cursor.
                                    if (send) {
                                        editTextSend.setText(text);
                                        imageButtonSend.performClick();
                                        return;
                                    }
                                    // Replaces the current selection with the chosen text; min and
                                    // max order the ends when the selection was made backwards,
                                    // and a negative position (no cursor) is treated as 0.
                                    int s = Math.max(editTextSend.getSelectionStart(), 0);
                                    int e = Math.max(editTextSend.getSelectionEnd(), 0);
                                    editTextSend.getText()
                                            .replace(Math.min(s, e), Math.max(s, e),
                                                    text, 0, text.length());
                                }
                            });
                            // Consuming the touch keeps the EditText from also moving the cursor
                            // for this tap.
                            return true;
                        }
                    }
                } catch (Exception ex) {
                }
                return false;
            }
        });
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only Cancel uses this listener; sending goes through the image button, which
                // closes the dialog itself.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                }
            }
        };
        final AlertDialog alert = new AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(R.string.word_cancel, onClickListener)
                .setCancelable(true)
                .create();
        imageButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the text as typed, without trimming, then dismisses.
                AppMessageController.send(context, editTextSend.getText().toString());
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Lists the saved ready messages. Tapping a row, or the adapter's action, passes the text to
     * consumer and closes the list; rows can also be edited, deleted, added and sorted. Sort
     * closes this dialog through the neutral button and reopens a fresh chooser when the reorder
     * dialog closes.
     */
    public static void readyMessagesChooser(Context context, BiConsumer<String, Boolean> consumer) {
        final View view = View.inflate(context, R.layout.ready_messages_chooser, null);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        sort();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }

            // Builds the reorder list from the current messages. Each drop is applied through
            // ReadyMessagesController.sort, and the order is saved only when the reorder dialog
            // closes.
            private void sort() {
                DragSortListView.DragListener dragListener = new DragSortListView.DragListener() {
                    @Override
                    public void drag(int from, int to) {
                        ReadyMessagesController.sort(context, from, to);
                    }
                };
                // Reopens the chooser, since this one was closed by the Sort button, and then
                // saves the new order.
                Runnable onFinish = new Runnable() {
                    @Override
                    public void run() {
                        PopUpFactory.readyMessagesChooser(context, consumer);
                        ReadyMessagesController.save(context);
                    }
                };
                List<ListViewReorder.Item> list = new ArrayList<>();
                for (String text : ReadyMessagesController.getAll(context)) {
                    list.add(new ListViewReorder.Item(text));
                }
                PopUpFactory.reorderListView(context, list, dragListener, onFinish);
            }
        };
        final AlertDialog alert = new AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(R.string.word_cancel, onClickListener)
                .setNeutralButton(R.string.word_sort, onClickListener)
                .setCancelable(true)
                .create();
        final ImageButton imageButtonAdd = (ImageButton) view.findViewById(R.id.imageButtonReadyMessageAdd);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        // Bridges row buttons in the adapter to this dialog: action completes the choice, while
        // edit and delete keep the dialog open and refresh the list.
        final ListViewReadyMessages.ListViewReadyMessagesListener listener = new ListViewReadyMessages.ListViewReadyMessagesListener() {
            @Override
            public void action(String text, boolean send) {
                consumer.accept(text, send);
                alert.dismiss();
            }

            @Override
            public void edit(final int index, String oldText) {
                PopUpFactory.inputDialog(context, context.getString(R.string.msg_ready_messages), oldText, true, new Consumer<String>() {
                    @Override
                    public void accept(String text) {
                        // Blank edits are ignored, leaving the old message in place.
                        if (!text.trim().isEmpty()) {
                            ReadyMessagesController.edit(context, index, text);
                            update();
                        }
                    }
                });
            }

            @Override
            public void delete(int index) {
                ReadyMessagesController.remove(context, index);
                update();
            }

            // Redraws the rows from the list the adapter holds, the one getAll returned when the
            // dialog opened.
            private void update() {
                ListAdapter adapter = listView.getAdapter();
                if (adapter instanceof ListViewReadyMessages) {
                    ((ListViewReadyMessages) adapter).notifyDataSetChanged();
                }
            }
        };
        // The click listener reads this same list by position, so it stays aligned with the rows
        // the adapter shows.
        final List<String> list = ReadyMessagesController.getAll(context);
        listView.setAdapter(new ListViewReadyMessages(context, list, listener));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Row taps always insert rather than send (send = false); exceptions from a
                    // stale position are swallowed.
                    consumer.accept(list.get(position), false);
                    alert.dismiss();
                } catch (Exception ex) {
                }
            }
        }
        );
        imageButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readyMessagesAdd(context, new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean value) {
                        ListAdapter adapter = listView.getAdapter();
                        if (adapter instanceof ListViewReadyMessages) {
                            ((ListViewReadyMessages) adapter).notifyDataSetChanged();
                        }
                        // After an add, scrolls to the last row when the message was appended
                        // (value true) and to the top when it was inserted at the start.
                        listView.setSelection(value ? listView.getCount() - 1 : 0);
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Adds a ready message at the start or end of the list. The position choice is persisted as
     * soon as a radio button is clicked, and callbackToEnd receives true when the message went to
     * the end.
     */
    public static void readyMessagesAdd(Context context, Consumer<Boolean> callbackToEnd) {
        final View view = View.inflate(context, R.layout.ready_messages_new, null);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        final AppCompatRadioButton radioButtonStart = (AppCompatRadioButton) view.findViewById(R.id.radioButtonStart);
        final AppCompatRadioButton radioButtonEnd = (AppCompatRadioButton) view.findViewById(R.id.radioButtonEnd);
        // Defaults to adding at the end when the preference has never been stored.
        final boolean startChecked = Utils.EnumKeyList.READY_MESSAGES_ADD_POSITION_START.getBooleanKey(context, false);
        radioButtonStart.setChecked(startChecked);
        radioButtonEnd.setChecked(!startChecked);
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.EnumKeyList.READY_MESSAGES_ADD_POSITION_START.setBooleanKey(context, v == radioButtonStart);
            }
        };
        radioButtonEnd.setOnClickListener(l);
        radioButtonStart.setOnClickListener(l);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Blank text adds nothing and skips callbackToEnd; the message is stored
                        // untrimmed.
                        if (!editText.getText().toString().trim().isEmpty()) {
                            ReadyMessagesController.add(context, editText.getText().toString(), radioButtonStart.isChecked());
                            callbackToEnd.accept(!radioButtonStart.isChecked());
                            dialog.dismiss();
                        }
                        break;
                }
            }
        };
        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.word_add, onClickListener)
                .setNegativeButton(R.string.word_cancel, onClickListener)
                .setCancelable(true)
                .create()
                .show();
        editText.requestFocus();
        Utils.showKeyboard(context, editText);
    }

    /**
     * Multi-select list of songs, each row showing the title and artist on two lines; Show opens
     * remote control with the checked songs in their original order. A null or empty input list
     * only shows a toast.
     */
    public static void lyricsMultiple(final Context context, final List<Music> musics) {
        if (musics == null || musics.isEmpty()) {
            toast(context, R.string.msg_empty_list);
            return;
        }
        // Shared between the row listener and the Show handler; every entry starts false, so
        // nothing is preselected.
        final boolean[] checks = new boolean[musics.size()];
        String[] names = new String[musics.size()];
        for (int i = 0; i < musics.size(); i++) {
            names[i] = musics.get(i).getTitle() + "\n" + musics.get(i).getArtist();
        }
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Collects the checked songs in list order; with none checked, a toast is
                        // shown and no activity starts.
                        List<Music> list = new ArrayList<>();
                        for (int i = 0; i < checks.length; i++) {
                            if (checks[i]) {
                                list.add(musics.get(i));
                            }
                        }
                        if (list.isEmpty()) {
                            toast(context, R.string.msg_empty_list);
                            return;
                        }
                        Intent intent;
                        intent = new Intent(context, LyricsRemoteControlActivity.class);
                        // The cast makes putExtra use its Serializable overload for the Music
                        // array.
                        intent.putExtra("music", (Serializable) list.toArray(new Music[list.size()]));
                        context.startActivity(intent);
                    // After starting the activity the positive case falls through to this return,
                    // which ends the handler for both buttons.
                    case DialogInterface.BUTTON_NEGATIVE:
                        return;
                }
            }
        };
        DialogInterface.OnMultiChoiceClickListener multiClickListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checks[which] = isChecked;
            }
        };
        final AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(R.string.word_select)
                .setMultiChoiceItems(names, checks, multiClickListener)
                .setPositiveButton(R.string.word_show, onClickListener)
                .setNegativeButton(R.string.word_cancel, onClickListener)
                .create();
        // Picks a divider drawable through StyleUI.getConditional and sets its height to 5 dp; any
        // failure leaves the list's default divider.
        final ListView listView = alert.getListView();
        try {
            Drawable divider = AppCompatResources.getDrawable(
                    context,
                    StyleUI.getConditional(R.drawable.divider_padding_2, R.drawable.divider_padding_popup_dark_2));
            listView.setDivider(divider);
            listView.setDividerHeight(Utils.dpToPx(5, context));
        } catch (Exception ex) {
        }
        alert.show();
    }

    /**
     * Editor whose text reaches consumer untrimmed, and only on OK (which == -1).
     */
    public static void editText(final Context context, String value, Consumer<String> consumer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.word_edit);
        final EditText input = (EditText) View.inflate(context, R.layout.dialog_edit_text, null);
        input.setText(value);
        builder.setView(input);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == -1) {
                    consumer.accept(input.getText().toString());
                }
            }
        };
        builder.setPositiveButton(R.string.word_ok, onClickListener);
        builder.setNegativeButton(R.string.word_cancel, onClickListener);
        AlertDialog t = builder.create();
        t.show();
    }

    /**
     * Checkbox list of all members that edits the schedule's member filter of ids. The list
     * returned by getMembersFilter is changed directly as boxes toggle and handed back through
     * setMemberFilter when the list closes. Closing with an empty filter shows a toast but still
     * saves it.
     */
    public static void scheduleMemberChooserSettings(final Context context, final Runnable runnable) {
        final ScheduleSettings settings = ScheduleSettings.getInstance(context);
        final List<String> ids = settings.getMembersFilter();
        ListItemChooserCheckBox<Member> entries = new ListItemChooserCheckBox<Member>(context, MemberController.getAll(true)) {
            @Override
            public boolean isChecked(Member item) {
                return ids.contains(String.valueOf(item.id));
            }

            @Override
            public void setChecked(Member item, boolean checked) {
                String id = String.valueOf(item.id);
                if (!checked) {
                    // Removes every copy of the id because List.remove(Object) drops only the
                    // first match.
                    while (ids.contains(id)) {
                        ids.remove(id);
                    }
                } else if (!ids.contains(id)) {
                    ids.add(id);
                }
            }

            @Override
            public String getPositiveText() {
                return context.getString(R.string.word_close);
            }
        };
        // The Boolean argument is not read; the filter is saved and runnable runs on every close.
        entries.setCallback(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean accept) {
                if (ids.isEmpty()) {
                    toast(context, R.string.msg_empty_list);
                }
                settings.setMemberFilter(context, ids);
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
        entries.setTitle(context.getString(R.string.word_filter) + " (" + context.getString(R.string.word_members) + ")");
        entries.setHideCancelButton(true);
        entries.show();
    }

    /**
     * View-mode and worship-filter radio groups whose tags are enum constant names; OK stores the
     * checked tags, defaulting to "MEMBER" and "ALL", and then runs runnable.
     */
    public static void scheduleSettings(Context context, ScheduleSettings settings, Runnable runnable) {
        View view = View.inflate(context, R.layout.fragment_schedule_settings, null);
        RadioGroup radioGroupViewMode = (RadioGroup) view.findViewById(R.id.radioGroupViewMode);
        RadioGroup radioGroupWorshipFilter = (RadioGroup) view.findViewById(R.id.radioGroupWorshipFilter);
        Utils.checkTag(radioGroupViewMode, settings.getViewMode().name());
        Utils.checkTag(radioGroupWorshipFilter, settings.getWorshipFilter().name());
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == -1) {
                    settings.setViewMode(context, Utils.getCheckedTag(radioGroupViewMode, "MEMBER"));
                    settings.setWorshipFilter(context, Utils.getCheckedTag(radioGroupWorshipFilter, "ALL"));
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }
        };
        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.word_ok, onClickListener)
                .setNegativeButton(R.string.word_cancel, onClickListener)
                .show();
    }

    /**
     * Chooser over compare results, each entry rendered on two lines. A failure while building or
     * showing the chooser shows a retry toast.
     */
    public static void compareVersion(Context context, List<String> list, Runnable onField) {
        try {
            final ListItemChooser<String> chooser = new ListItemChooser<>(context, list);
            // Drops the first line's text up to and including the first '_' and uppercases the
            // rest, e.g. "ab_cd\nText" shows as "CD\nText"; a first line with no '_' is shown
            // unchanged.
            chooser.setRenderer((TextView t1, String val) -> {
                String[] split = val.split("\n");
                int r = split[0].indexOf('_');
                if (r >= 0) {
                    split[0] = split[0].substring(r + 1).toUpperCase();
                }
                t1.setText(split[0] + "\n" + split[1]);
            });
            chooser.setTitle(R.string.msg_compare_versions);
            // Passes the raw first line, prefix included, to changeVersion rather than the
            // rendered label.
            chooser.setConsumer((index, version) -> {
                version = version.split("\n")[0];
                changeVersion(context, version, onField);
            });
            chooser.show();
        } catch (Exception ex) {
            toast(context, R.string.msg_error_try_again);
        }
    }

    /**
     * Requests the texts of one verse in other versions, sending the verse id and the default
     * encryption type, and then opens the list chooser with the reply.
     */
    public static void compareVersion(Context context, String commandId, Runnable onField) {
        final String encType = SecurityCompatApp.getDefaultTypeCompatApp();
        WebServiceUtils.sendPack(new SendParamBible() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public Pack getPack() {
                return Pack.create().put("request", "compareVersions")
                        .put("verse_id", commandId)
                        .put("enc_type", encType);
            }

            // Re-sends the whole request with the same arguments.
            @Override
            public void repeat() {
                compareVersion(context, commandId, onField);
            }

            @Override
            public void response(Pack pack) {
                try {
                    // The "verses" field holds base64 of an encrypted JSON string array. Each
                    // entry is expected as "<version>\n<text>", which the list overload splits.
                    // Decode, decrypt and parse failures show a retry toast and no chooser.
                    String jsonString = SecurityCompatApp.decrypt(
                            Utils.base64ToBytes(pack.getString("verses", "")),
                            "YOUR_DECRYPTION_KEY",
                            encType
                    );
                    Gson gson = new Gson();
                    String[] arr = gson.fromJson(jsonString, String[].class);
                    List<String> list = new ArrayList<>(Arrays.asList(arr));
                    compareVersion(context, list, onField);
                } catch (Exception ex) {
                    toast(context, R.string.msg_error_try_again);
                }
            }

            // Errors are left empty, so a failed request shows nothing from this method.
            @Override
            public void error(String message) {
            }

            @Override
            public int getTimeOut() {
                // Allows a longer wait than changeVersion, which uses 4000.
                return 12000;
            }
        }, false);
    }

    /**
     * Switches the displayed Bible version while keeping the current position: the request carries
     * the book, chapter, verse and verse part index read from BibleUtils. On a reply the current
     * id and verse are updated from the pack before onField runs.
     */
    public static void changeVersion(Context context, final String version, final Runnable onField) {
        WebServiceUtils.sendPack(new SendParamBible() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public Pack getPack() {
                return Pack.create(true)
                        .put("request", "changeVersion")
                        .put("version_name", version)
                        .put("book", BibleUtils.getBook(context))
                        .put("chapter", BibleUtils.getChapter(context))
                        .put("verse", BibleUtils.getVerse(context))
                        .put("verse_part_index", BibleUtils.getVerseIndex(context));
            }

            @Override
            public void repeat() {
                changeVersion(context, version, onField);
            }

            @Override
            public void response(Pack pack) {
                // The pack is applied before onField, so the callback sees the updated verse.
                Utils.setIDAndCurrentVerse(context, pack);
                if (onField != null) {
                    onField.run();
                }
            }

            @Override
            public void error(String message) {
            }

            @Override
            public int getTimeOut() {
                return 4000;
            }
        }, false);
    }

    /**
     * Slides counterpart of lyricsAction with two targets, present on the PC or full screen,
     * restored from and saved to SLIDES_ACTION. A null Slides shows nothing.
     */
    public static void slidesAction(Context context, Slides obj) {
        if (obj == null) {
            return;
        }
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        ScrollView scrollView = (ScrollView) View.inflate(context, R.layout.generate_presentation_slides, null);
        final TextView message = (TextView) scrollView.findViewById(R.id.textViewMessage);
        final RadioButton radioButtonPresentOnPC = (RadioButton) scrollView.findViewById(R.id.radioButtonPresentOnPC);
        final CheckBox checkBoxSelectSlide = (CheckBox) scrollView.findViewById(R.id.checkBoxSelectSlide);
        final RadioButton radioButtonFullScreen = (RadioButton) scrollView.findViewById(R.id.radioButtonFullScreen);

        String type = Utils.EnumKeyList.SLIDES_ACTION.getKey(context, "presentation");
        List<RadioButton> listRadio = Arrays.asList(
                radioButtonPresentOnPC,
                radioButtonFullScreen);
        for (RadioButton value : listRadio) {
            value.setChecked(type.equals(value.getTag()));
            value.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        Utils.EnumKeyList.SLIDES_ACTION.setKey(context, buttonView.getTag().toString());
                    }
                    checkBoxSelectSlide.setEnabled(radioButtonPresentOnPC.isChecked());
                }
            });
        }
        // Unlike in lyricsAction, the slide checkbox always starts unchecked and its state is not
        // persisted.
        checkBoxSelectSlide.setChecked(false);
        checkBoxSelectSlide.setEnabled(radioButtonPresentOnPC.isChecked());
        message.setText(obj.getTitle());
        builder.setView(scrollView);
        builder.setPositiveButton(R.string.word_ok, (dialog, which) -> {
            Intent intent;
            if (radioButtonPresentOnPC.isChecked()) {
                intent = new Intent(context, LyricsRemoteControlActivity.class);
                intent.putExtra("select-slide", checkBoxSelectSlide.isChecked());
            } else if (radioButtonFullScreen.isChecked()) {
                intent = new Intent(context, LyricsFullScreenActivity.class);
            } else {
                return;
            }
            // Both activities receive the "slides_id" presentation type and the Slides object
            // under "slides".
            intent.putExtra("presentation_type", "slides_id");
            intent.putExtra("slides", obj);
            context.startActivity(intent);
        }
        );
        builder.setNegativeButton(R.string.word_cancel, (dialog, which) -> dialog.cancel());
        builder.show();
    }
    
    /**
     * Error dialog posted to the UI thread; only "try again" runs callback, while Cancel, back or
     * an outside tap just close it.
     */
    public static void connectionFailedTryAgain(Context context, final Runnable callback) {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            callback.run();
                        }
                    }
                };
                new AlertDialog.Builder(context)
                        .setTitle(R.string.word_error)
                        .setMessage(R.string.msg_failed_connection)
                        .setNegativeButton(R.string.word_cancel, onClickListener)
                        .setPositiveButton(R.string.msg_to_try_again, onClickListener)
                        .show();
            }
        });
    }
}
