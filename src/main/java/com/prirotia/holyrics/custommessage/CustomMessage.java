/*
 * Holds a message template in which single characters at given positions are placeholders, plus a
 * map from each position to a parameter name. Parameter objects are looked up by name in
 * CustomMessageController's shared list each time they are read, so the param getters return only
 * names that list currently holds. The static createMessage fills a template by replacing the
 * character at each position with a value, and the example builders reuse it with the names or
 * HTML fragments as values. Equality and hashing depend on id alone.
 */
package com.prirotia.holyrics.custommessage;

import android.content.Context;

import com.prirotia.holyrics.model.pojo.ParagraphApp;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.UtilsUI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomMessage implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Used by equals, hashCode and the controller's lookup by id; the no-argument constructor
     * takes it from Utils.generateMillisecondId.
     */
    public final long id;
    private String title;
    private String message;
    /**
     * Keys are character positions in message and values are parameter names; setParams keeps the
     * keys in ascending order.
     */
    private final LinkedHashMap<Integer, String> mapParams;

    public CustomMessage(long id) {
        this.id = id;
        title = "";
        message = "";
        mapParams = new LinkedHashMap<>();
    }

    public CustomMessage() {
        this(Utils.generateMillisecondId());
    }

    public String getTitle() {
        return title;
    }

    public CustomMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public CustomMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * A missing index gives a null name, which the controller's lookup turns into null; any other
     * failure also returns null.
     */
    public CustomMessageParam getParam(int index) {
        try {
            return CustomMessageController.getParam(mapParams.get(index));
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Names not found in the controller's list are skipped, so the result can hold fewer entries
     * than mapParams while keeping their order.
     */
    public LinkedHashMap<Integer, CustomMessageParam> getParamsMap() {
        LinkedHashMap<Integer, CustomMessageParam> params = new LinkedHashMap<>();
        try {
            for (Map.Entry<Integer, String> entry : mapParams.entrySet()) {
                CustomMessageParam param = CustomMessageController.getParam(entry.getValue());
                if (param == null) {
                    continue;
                }
                params.put(entry.getKey(), param);
            }
        } catch (Exception ex) {
        }
        return params;
    }

    public CustomMessage setParams(LinkedHashMap<Integer, String> paramList) {
        try {
            // Clearing comes before the copy, so a null paramList leaves the map empty instead of
            // keeping old entries.
            mapParams.clear();
            List<Map.Entry<Integer, String>> list = new ArrayList<>(paramList.entrySet());
            // Entries are inserted by ascending position, so getParams and getParamsMap list
            // parameters left to right as they sit in the template.
            Collections.sort(list, new Comparator<Map.Entry<Integer, String>>() {

                @Override
                public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
                    return Integer.compare(o1.getKey(), o2.getKey());
                }
            });
            for (Map.Entry<Integer, String> entry : list) {
                mapParams.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception ex) {
        }
        return this;
    }

    public List<CustomMessageParam> getParams() {
        List<CustomMessageParam> params = new ArrayList<>();
        try {
            for (Map.Entry<Integer, String> entry : mapParams.entrySet()) {
                CustomMessageParam param = CustomMessageController.getParam(entry.getValue());
                if (param == null) {
                    continue;
                }
                params.add(param);
            }
        } catch (Exception ex) {
        }
        return params;
    }

    /**
     * Each key is a character index into message, and only that one character is replaced; for "Hi
     * X and Y" with 3 mapped to "Ann" and 9 to "Bob", position 9 goes first giving "Hi X and Bob",
     * then 3 gives "Hi Ann and Bob". If a replacement fails, such as a key past the end, the loop
     * stops and the text built so far is returned.
     */
    public static String createMessage(String message, LinkedHashMap<Integer, String> paramList) {
        StringBuilder messageExample = new StringBuilder(256);
        try {
            messageExample.append(message);
            List<Map.Entry<Integer, String>> list = new ArrayList<>(paramList.entrySet());
            // ordem decrescente para que as substituições não desloquem as posições seguintes
            Collections.sort(list, new Comparator<Map.Entry<Integer, String>>() {

                @Override
                public int compare(Map.Entry<Integer, String> o1, Map.Entry<Integer, String> o2) {
                    return Integer.compare(o2.getKey(), o1.getKey());
                }
            });
            for (Map.Entry<Integer, String> entry : list) {
                messageExample.replace(entry.getKey(), entry.getKey() + 1, entry.getValue());
            }
        } catch (Exception ex) {
        }
        return messageExample.toString();
    }

    public String createMessage(LinkedHashMap<Integer, String> paramList) {
        return createMessage(getMessage(), paramList);
    }

    /**
     * The stored parameter names serve as values, so the preview shows each name where its
     * placeholder sits.
     */
    public String createMessageExample() {
        return createMessage(mapParams);
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the high and low halves of the 64-bit id together, in line with equals comparing
        // only id.
        hash = 67 * hash + (int) (this.id ^ (this.id >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CustomMessage other = (CustomMessage) obj;
        if (this.id != other.id) {
            return false;
        }
        return true;
    }

    public String createMessageExampleHTML(Context context) {
        // Same keys as mapParams, with each name turned into a formatted HTML fragment.
        LinkedHashMap<Integer, String> map = new LinkedHashMap<>(mapParams.size());
        for (Map.Entry<Integer, String> entry : mapParams.entrySet()) {
            StringBuilder sb = new StringBuilder(128);
            // Spaces inside a value become &nbsp;, and the value is wrapped in a nowrap span, so
            // one value is never split across lines.
            ParagraphApp.format(entry.getValue().replace(" ", "&nbsp;"), UtilsUI.getCommentColor(context, false), true, true, sb);
            sb.insert(0, "<span style='white-space: nowrap'>");
            sb.append("</span>");
            map.put(entry.getKey(), sb.toString());
        }
        // Double spaces left in the template become &nbsp;&nbsp;, so HTML does not collapse them.
        // Single spaces in the inserted tags are untouched.
        return createMessage(map).replace("  ", "&nbsp;&nbsp;");
    }

}
