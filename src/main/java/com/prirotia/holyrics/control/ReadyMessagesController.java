/*
 * Keeps the list of ready-made messages. The list is loaded lazily on first use, and the whole
 * list is written back to storage after each add, edit or remove. Changes to the list are made
 * under MESSAGES_LOCK.
 */
package com.prirotia.holyrics.control;

import android.content.Context;

import com.prirotia.holyrics.util.RWObj;
import com.prirotia.holyrics.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReadyMessagesController implements Serializable {

    private static final long serialVersionUID = 12491L;
    private static final List<String> MESSAGES = new ArrayList<>();
    private static final Object MESSAGES_LOCK = new Object();
    private static volatile boolean loaded = false;

    /**
     * Double-checked load: the volatile flag lets later calls skip the lock, and the second check
     * under the lock stops two threads from both loading. Returns the live list, not a copy.
     */
    public static List<String> getAll(Context context) {
        if (!loaded) {
            synchronized (MESSAGES_LOCK) {
                if (!loaded) {
                    MESSAGES.clear();
                    MESSAGES.addAll(ControlFactory.load(context, Utils.EnumKeyList.READY_MESSAGES_LIST.key, String.class));
                    loaded = true;
                }
            }
        }
        return MESSAGES;
    }

    public static void add(Context context, String message, boolean startIdx) {
        synchronized (MESSAGES_LOCK) {
            if (startIdx) {
                getAll(context).add(0, message);
            } else {
                getAll(context).add(message);
            }
        }
        save(context);
    }

    /**
     * pos must be a valid index. An out-of-range index throws from set before save runs, so
     * nothing is written; remove behaves the same way.
     */
    public static void edit(Context context, int pos, String message) {
        synchronized (MESSAGES_LOCK) {
            getAll(context).set(pos, message);
        }
        save(context);
    }

    public static void remove(Context context, int pos) {
        synchronized (MESSAGES_LOCK) {
            getAll(context).remove(pos);
        }
        save(context);
    }

    /**
     * Moves a single item. With [a, b, c], from 0 and to 2, removing a gives [b, c] and inserting
     * at 2 gives [b, c, a].
     */
    public static void sort(Context context, int from, int to) {
        List<String> list = getAll(context);
        synchronized (MESSAGES_LOCK) {
            list.add(to, list.remove(from));
        }
    }

    /**
     * Write failures are swallowed.
     */
    public static void save(Context context) {
        try {
            RWObj.write(context, Utils.EnumKeyList.READY_MESSAGES_LIST.key, MESSAGES);
        } catch (Exception ex) {
        }
    }
}
