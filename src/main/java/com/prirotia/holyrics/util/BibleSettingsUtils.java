/*
 * Decides how Bible books are ordered. It reads the book-order setting, filling it in from the
 * CHOOSER_BOOK_ORDER key when empty. It then reorders a book list with comma-separated index
 * strings from the online settings, chosen by Bible version or by its language.
 */
package com.prirotia.holyrics.util;

import com.prirotia.holyrics.model.Book;
import com.prirotia.holyrics.model.pojo.OnlineSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of Bible
 *
 */
public class BibleSettingsUtils {

    public static final String BOOK_ORDER_ALPHABETIC = "alpha";
    public static final String BOOK_ORDER_STANDARD = "standard";
    public static final String BOOK_ORDER_AUTOMATIC = "automatic";

    /**
     * An empty setting is filled from CHOOSER_BOOK_ORDER: "alpha" in any case gives alphabetic,
     * anything else gives automatic. The choice is stored and the result of storing it is
     * returned; a stored value is returned lowercased.
     */
    public static String getBookOrderType() {
        String order = Sets.BIBLE_BOOK_ORDER.getString();
        if ((order == null) || order.isEmpty()) {
            String oldOrder = Utils.EnumKeyList.CHOOSER_BOOK_ORDER.getKey(App.getContext(), "");
            order = BOOK_ORDER_ALPHABETIC.equalsIgnoreCase(oldOrder) ? BOOK_ORDER_ALPHABETIC : BOOK_ORDER_AUTOMATIC;
            return Sets.BIBLE_BOOK_ORDER.set(order);
        }
        return order.toLowerCase();
    }

    public static boolean isBookOrderAlphabetic() {
        return BOOK_ORDER_ALPHABETIC.equalsIgnoreCase(getBookOrderType());
    }

    /**
     * Keeps the order of StrUtils.getLangsSorted but only its keys present in the online map. Any
     * exception leaves whatever had been added so far.
     */
    public static Map<String, String> getAvailableBookOrder() {
        Map<String, String> langs = new LinkedHashMap<>();
        try {
            Map<String, String> map = OnlineSettings.get().getBibleBookOrder();
            Map<String, String> langsSorted = StrUtils.getLangsSorted(map::containsKey);
            for (String key : langsSorted.keySet()) {
                if (map.containsKey(key)) {
                    langs.put(key, langsSorted.get(key));
                }
            }
        } catch (Exception e) {
        }
        return langs;
    }

    /**
     * An exact version key takes precedence over the language key. The order string lists
     * zero-based indexes into src; for example, "2,0,1" yields src[2], src[0], src[1]. A missing
     * order, a non-numeric part or an out-of-range index returns src unchanged, while a null or
     * empty version gives a new empty list.
     */
    public static List<Book> getBooksByLanguageOrder(String bible, List<Book> src) {
        if ((bible == null) || (bible.isEmpty())) {
            return new ArrayList<>();
        }
        bible = bible.toLowerCase();
        String lang = BibleUtils.getLanguageFromVersionName(bible);
        try {
            Map<String, String> map = OnlineSettings.get().getBibleBookOrder();
            String order;
            if (map.containsKey(bible)) {
                order = map.get(bible);
            } else if (map.containsKey(lang)) {
                order = map.get(lang);
            } else {
                order = null;
            }
            if (order == null) {
                return src;
            }
            List<Book> newSrc = new ArrayList<>();
            String[] indexes = order.split(",");
            for (String s : indexes) {
                newSrc.add(src.get(Integer.parseInt(s)));
            }
            return newSrc;
        } catch (Exception e) {
            return src;
        }
    }

}
