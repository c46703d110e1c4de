package com.prirotia.holyrics.util.popup;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.VerseJson;
import com.prirotia.holyrics.model.pojo.ViewPadding;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.BibleUtils;
import com.prirotia.holyrics.util.GsonUtils;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.Security;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.UICreate;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;
import com.prirotia.holyrics.webservice.SendParamBible;
import com.prirotia.holyrics.webservice.WebServiceUtils;

import java.util.List;

public class PopupSelectVerseFromChapterList {

    protected static class VerseItem {

        public final int number;
        public final int text;

        public VerseItem(int number, int text) {
            this.number = number;
            this.text = text;
        }
    }

    /**
     * Supplies the verse whose chapter is loaded and receives the verse number the user picks.
     */
    public interface IModel {

        /**
         * BibleUtils.verseIdToInt must turn this id into book, chapter and verse at indices 0, 1
         * and 2.
         */
        String getCurrentVerseID();

        void callback(int verse);
    }

    public static void open(Context context, IModel model) {
        // When connected, the request goes out only if minVerRequired(2, 21, 0) passes, and
        // otherwise the outdated notice is shown. When not connected, the request is sent without
        // that check.
        if (AppAccess.isConnected()) {
            if (AppAccess.minVerRequired(2, 21, 0)) {
                SendParamBible send = createSendParamGetChapter(context, model, pack -> callbackGetChapter(context, model, pack));
                WebServiceUtils.sendPack(send, true);
            } else {
                HolyricsWS.outdatedWB(context, null);
            }
        } else {
            SendParamBible send = createSendParamGetChapter(context, model, pack -> callbackGetChapter(context, model, pack));
            WebServiceUtils.sendPack(send, true);
        }
    }

    private static void callbackGetChapter(Context context, IModel model, Pack pack) {
        if (pack.isOk()) {
            try {
                // ids[0] is the one-based book number, since the book name is read at ids[0] - 1.
                // ids[1] is the chapter and ids[2] is the current verse.
                int[] ids = BibleUtils.verseIdToInt(model.getCurrentVerseID());
                byte[] bytes = Utils.base64ToBytes(pack.getString("verses", ""));
                // decryption key bound to the requested book and chapter
                String key = "KEY_PLACEHOLDER" + ";" + ids[0] + ";" + ids[1];
                String s = StrUtils.join("wsbgc", new String[]{key, key, key});
                // The cipher name comes from the pack's enc_type field and defaults to
                // AES/ECB/PKCS5Padding. Errors in decryption or JSON parsing fall through to the
                // catch below, which shows a retry message.
                String verses = Security.decryptCompatApp(bytes, s, pack.getString("enc_type", "AES/ECB/PKCS5Padding"));
                // The decrypted text is expected to be a JSON array of VerseJson objects.
                List<VerseJson> list = ArrayUtils.list(GsonUtils.GSON.fromJson(verses, VerseJson[].class));
                if (list.isEmpty()) {
                    PopUpFactory.msg(context, R.string.msg_empty_list);
                } else {
                    String id = pack.getString("abbrev", "");
                    String version = pack.getString("version", "");
                    String lang = pack.getString("language", "");
                    String copyright = pack.getString("copyright", "");
                    String copyright2 = pack.getString("copyright2", "");
                    String book = BibleUtils.getBooksName(context)[ids[0] - 1];
                    View header = UICreate.textarea(context, Html.fromHtml(String.format("%s<br><small>%s<br>&nbsp;</small><br><b><big>%s %s</big></b>", version, copyright.replace("\n", "<br>"), book, ids[1])));
                    ViewPadding p = ViewPadding.get(header);
                    p.top = Utils.dpToPx(8, context);
                    p.apply(header);
                    ListItemChooser<VerseJson> chooser = new ListItemChooser<>(context, list);
                    final int padding = Utils.dpToPx(4, context);
                    final int selectedBackground = UtilsUI.getColor(context, R.attr.colorBackgroundDisplayed);
                    // Both branches set the background and font weight, so a row's look depends
                    // only on whether its verse equals ids[2]. Each row also gets 4dp of padding
                    // at top and bottom.
                    chooser.setRenderer((textView, item) -> {
                        String content = item.getContent();
                        boolean current = item.getVerse() == ids[2];
                        if (current) {
                            textView.setBackgroundColor(selectedBackground);
                        } else {
                            textView.setBackground(null);
                        }
                        UtilsUI.safeSetTypeface(textView, Typeface.DEFAULT, current ? Typeface.BOLD : Typeface.NORMAL);
                        textView.setText(Html.fromHtml(String.format("<b>%s</b> &nbsp;%s", item.getVerse(), content)));
                        ViewPadding p1 = ViewPadding.get(textView);
                        p1.top = padding;
                        p1.bottom = padding;
                        p1.apply(textView);
                    });
                    chooser.setTitle(header);
                    // Only the verse number of the picked item is passed back to the model.
                    chooser.setConsumer((p1, v) -> model.callback(v.getVerse()));
                    // The scroll target is the first verse whose number is at or above the current
                    // one. With verses 1 to 10 and current verse 5, that is index 4. If no verse
                    // matches, the target stays at 0.
                    int position = 0;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getVerse() >= ids[2]) {
                            position = i;
                            break;
                        }
                    }
                    // The position two rows before the target is passed to setEnsureVisible.
                    chooser.setEnsureVisible(position - 2);
                    chooser.show();
                }
            } catch (Exception ignored) {
                PopUpFactory.msg(context, R.string.msg_error_try_again);
            }
        } else {
            // A not_found error gets the same outdated notice as an old server, and any other
            // error shows a retry message.
            switch (pack.error()) {
                case "not_found":
                    HolyricsWS.outdatedWB(context, null);
                    break;
                default:
                    PopUpFactory.msg(context, R.string.msg_error_try_again);
            }
        }
    }

    /**
     * Request object for one chapter. repeat resends the same object, response forwards the pack
     * to the callback, error shows the message text, and getTimeOut returns 2000.
     */
    private static SendParamBible createSendParamGetChapter(Context context, IModel model, Consumer<Pack> callback) {
        return new SendParamBible() {

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public Pack getPack() {
                return Pack.create()
                        .put("request", "getChapter")
                        .put("id", model.getCurrentVerseID().substring(0, 5));
            }

            @Override
            public void repeat() {
                WebServiceUtils.sendPack(this, true);
            }

            @Override
            public void response(Pack pack) {
                callback.accept(pack);
            }

            @Override
            public void error(String error) {
                PopUpFactory.msg(context, error);
            }

            @Override
            public int getTimeOut() {
                return 2000;
            }
        };
    }

}
