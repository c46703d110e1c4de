/*
 * Offers the Bible book ordering choices and saves the chosen id to the BIBLE_BOOK_ORDER setting.
 * getAvailableBookOrder builds an ordered map from id to label. chooser lists the ids and renders
 * each one with its label. open passes a pick through set and then runs an optional follow-up, and
 * set also refreshes the language cache.
 */
package com.prirotia.holyrics.util.popup;

import android.content.Context;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.BibleSettingsUtils;
import com.prirotia.holyrics.util.BibleUtils;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.function.BiConsumer;
import com.prirotia.holyrics.util.function.Consumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PopupEditBibleBookOrder {

    /**
     * The three built-in ids come first in fixed order, followed by the entries from
     * BibleSettingsUtils. If a supplied key matches a built-in id, only its label changes:
     * LinkedHashMap keeps a key at the position where it was first inserted.
     */
    public static LinkedHashMap<String, String> getAvailableBookOrder(Context context) {
        LinkedHashMap<String, String> bookOrder = new LinkedHashMap<>();
        bookOrder.put("automatic", context.getString(R.string.word_automatic));
        bookOrder.put("standard", context.getString(R.string.word_standard));
        bookOrder.put("alpha", context.getString(R.string.word_alphabetical));
        bookOrder.putAll(BibleSettingsUtils.getAvailableBookOrder());
        return bookOrder;
    }

    public static void open(Context context, Runnable positiveAction) {
        chooser(context, bookOrderId -> {
            set(context, bookOrderId);
            if (positiveAction != null) {
                positiveAction.run();
            }
        });
    }

    public static void chooser(Context context, Consumer<String> consumer) {
        BiConsumer<Integer, String> consumerFinal = (position, item) -> {
            if (consumer != null) {
                consumer.accept(item);
            }
        };
        LinkedHashMap<String, String> bookOrder = getAvailableBookOrder(context);
        // The list holds ids rather than labels, so the consumer and set receive the id. The
        // renderer looks up the visible label in bookOrder.
        ArrayList<String> list = new ArrayList<>(bookOrder.keySet());
        new ListItemChooser<>(context, list)
                .setTitle(R.string.word_order)
                .setRenderer((textView, item) -> textView.setText(bookOrder.get(item)))
                .setConsumer(consumerFinal)
                .show();
    }

    public static void set(Context context, String bookOrderId) {
        // A null id leaves both the setting and the language cache untouched.
        if (bookOrderId == null) {
            return;
        }
        Sets.BIBLE_BOOK_ORDER.set(bookOrderId);
        BibleUtils.updateLangCache(context);
    }

}
