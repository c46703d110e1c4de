/*
 * Lets the user pick the language for Bible book names from all EnumLang values and stores the
 * pick. open wires chooser to set and then runs an optional follow-up action. chooser only reports
 * the picked value, while set stores it and refreshes the language cache, so a caller can use
 * either step alone.
 */
package com.prirotia.holyrics.util.popup;

import android.content.Context;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.enums.EnumLang;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.BibleUtils;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.function.BiConsumer;
import com.prirotia.holyrics.util.function.Consumer;

import java.util.List;

public class PopupEditBibleBookLanguage {

    public static void open(Context context, Runnable positiveAction) {
        chooser(context, lang -> {
            set(context, lang);
            if (positiveAction != null) {
                positiveAction.run();
            }
        });
    }

    public static void chooser(Context context, Consumer<EnumLang> consumer) {
        // The list position is dropped, and with a null consumer a pick does nothing.
        BiConsumer<Integer, EnumLang> consumerFinal = (position, item) -> {
            if (consumer != null) {
                consumer.accept(item);
            }
        };
        List<EnumLang> list = ArrayUtils.list(EnumLang.values());
        new ListItemChooser<>(context, list)
                .setTitle(R.string.msg_books_of_the_bible)
                .setConsumer(consumerFinal)
                .show();
    }

    public static void set(Context context, EnumLang lang) {
        // A null language stores nothing and skips the cache refresh.
        if (lang == null) {
            return;
        }
        EnumLang.setLang(context, lang);
        BibleUtils.updateLangCache(context);
    }

}
