/*
 * Keeps an in-memory list of recurring worship services and expands each into dated events for one
 * month. load fills the shared static list, so the other methods see nothing until it has run.
 * searchAsEvent filters that list through getAll, and daysOfMonthAsEvent turns each service into
 * events. daysOfMonth gets every date in the month that falls on the service's weekday from
 * getDaysOfMonth and then narrows them to the configured week.
 */
package com.prirotia.holyrics.control;

import android.content.Context;

import com.prirotia.holyrics.model.Event;
import com.prirotia.holyrics.model.Worship;
import com.prirotia.holyrics.model.pojo.Pair;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.EnumWorship;
import com.prirotia.holyrics.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class WorshipController {

    /**
     * Shared by every static method and filled only by load, so it stays empty until load is
     * called.
     */
    private static final List<Worship> WORSHIP = new ArrayList<>();

    public static void load(Context context) {
        // Clearing first makes a reload replace the services rather than append duplicates.
        WORSHIP.clear();
        WORSHIP.addAll(ControlFactory.load(context, Utils.EnumKeyList.WORSHIP_FILE.key, Worship.class));
    }

    /**
     * WORSHIP, apenas os ativos se onlyActive for true
     */
    public static List<Worship> getAll(boolean onlyActive) {
        // A new list is built on each call, so callers can change it without touching WORSHIP.
        List<Worship> worship = new ArrayList<>();
        WORSHIP.forEach(w -> {
            if (onlyActive) {
                if (w.isActive()) {
                    worship.add(w);
                }
            } else {
                worship.add(w);
            }
        });
        return worship;
    }

    /**
     * month uses Calendar's zero-based numbering, since daysOfMonth passes it to Calendar.set and
     * compares it with Calendar.MONTH.
     */
    public static List<Pair<Worship, Event>> searchAsEvent(int month, int year, boolean onlyActive, boolean hide) {
        List<Pair<Worship, Event>> list = new ArrayList<>();
        getAll(onlyActive).forEach(item -> {
            list.addAll(daysOfMonthAsEvent(item, month, year, hide));
        });
        return list;
    }

    /**
     * Pegar dias do mês em que o culto acontece
     */
    private static List<Calendar> daysOfMonth(Worship worship, int month, int year) {
        List<Calendar> calendarList;
        Calendar calendar = Calendar.getInstance();
        // Starts at the first of the month at the service's hour and minute with seconds zeroed;
        // getDaysOfMonth then advances this same instance.
        calendar.set(year, month, 1, worship.hour, worship.minute, 0);
        calendarList = getDaysOfMonth(worship, calendar, month);
        switch (worship.week) {
            case ALL:
                // The checks run from the last week down to the first, so each removal by index
                // happens before any lower entry shifts; with five Sundays and SECOND and FOURTH
                // hidden, remove(3) drops the fourth, then remove(1) drops the second, leaving the
                // first, third and fifth.
                if (worship.isWeekHide(EnumWorship.EnumWorshipWeeks.LAST)) {
                    ArrayUtils.pop(calendarList);
                }
                if (calendarList.size() >= 4) {
                    if (worship.isWeekHide(EnumWorship.EnumWorshipWeeks.FOURTH)) {
                        calendarList.remove(3);
                    }
                }
                if (worship.isWeekHide(EnumWorship.EnumWorshipWeeks.THIRD)) {
                    calendarList.remove(2);
                }
                if (worship.isWeekHide(EnumWorship.EnumWorshipWeeks.SECOND)) {
                    calendarList.remove(1);
                }
                if (worship.isWeekHide(EnumWorship.EnumWorshipWeeks.FIRST)) {
                    calendarList.remove(0);
                }
                break;
            case LAST:
                // singletonList is fixed-size, so a single LAST or numbered-week date comes back
                // as a list that can't be changed.
                calendarList = Collections.singletonList(calendarList.get(calendarList.size() - 1));
                break;
            default:
                // The week's ordinal minus one indexes the month's matches, so an ordinal of 2
                // picks the second occurrence.
                calendarList = Collections.singletonList(calendarList.get(worship.week.ordinal() - 1));
                break;
        }
        return calendarList;
    }

    /**
     * Each match is copied because calendar keeps moving; storing it directly would leave every
     * entry on the first day of the next month.
     */
    private static List<Calendar> getDaysOfMonth(Worship worship, Calendar calendar, int month) {
        List<Calendar> calendarList = new ArrayList<>();
        while (calendar.get(Calendar.MONTH) == month) {
            // worship.day.day must follow Calendar's DAY_OF_WEEK numbering, since the two values
            // are compared directly.
            if ((calendar.get(Calendar.DAY_OF_WEEK)) == worship.day.day) {
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.setTime(calendar.getTime());
                calendarList.add(newCalendar);
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendarList;
    }

    public static List<Pair<Worship, Event>> daysOfMonthAsEvent(Worship worship, int month, int year, boolean hide) {
        List<Pair<Worship, Event>> list = new ArrayList<>();
        daysOfMonth(worship, month, year).forEach(calendar -> {
            // The id joins the service id with the date key, so one service gets a distinct id for
            // each date.
            Event e = new Event(createId(worship, calendar), worship.desc, calendar, "");
            // With hide false every date is kept; with hide true the service's isHide decides for
            // each event.
            if (!hide || !worship.isHide(e)) {
                list.add(Pair.create(worship, e));
            }
        });
        return list;
    }

    public static String createId(Worship worship, Calendar calendar) {
        return worship.id + ScheduleController.dateToKey(calendar);
    }

    public static boolean isEmpty() {
        return WORSHIP.isEmpty();
    }

}
