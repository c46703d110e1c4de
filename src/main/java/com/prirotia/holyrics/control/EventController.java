/*
 * Keeps a shared list of events loaded from the events file and finds those falling in a given
 * month and year.
 */
package com.prirotia.holyrics.control;

import android.content.Context;

import com.prirotia.holyrics.model.Event;
import com.prirotia.holyrics.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EventController {
    
    public static final List<Event> EVENTS = new ArrayList<>();

    public static void load(final Context context) {
        // The list is cleared and refilled, so after a failed read it is empty instead of keeping
        // old events.
        EVENTS.clear();
        EVENTS.addAll(ControlFactory.load(context, Utils.EnumKeyList.EVENTS_FILE.key, Event.class));
    }
    
    /**
     * month is compared with Calendar.MONTH, so it must be zero-based, with January as 0.
     */
    public static List<Event> find(int month, int year) {
        List<Event> list = new ArrayList<>();
        for (Event event : EVENTS) {
            if (event.getDate().get(Calendar.MONTH) == month && event.getDate().get(Calendar.YEAR) == year)
                list.add(event);
        }
        return list;
    }
    
}
