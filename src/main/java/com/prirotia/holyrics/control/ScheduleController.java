/*
 * Holds the schedules loaded from storage in a public static list. It finds or creates the
 * schedule for an event and lists the future dates on which a song is scheduled. Changes are saved
 * through a delayed writer that stores a copy of the whole list.
 */
package com.prirotia.holyrics.control;

import android.content.Context;

import com.prirotia.holyrics.model.Event;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Schedule;
import com.prirotia.holyrics.model.pojo.ChangeListenerDelay;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ScheduleController {

    public static final List<Schedule> SCHEDULES = new ArrayList<>();

    /**
     * The pattern gives a 12-digit key of year, month, day, hour and minute, so the keys sort in
     * time order.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmm");

    public static void load(Context context) {
        SCHEDULES.clear();
        SCHEDULES.addAll(ControlFactory.load(context, Utils.EnumKeyList.SCHEDULE_FILE.key, Schedule.class));
    }

    /**
     * Writes a copy of SCHEDULES taken when the callback runs, using the application context
     * because no caller context is available here.
     */
    private static final ChangeListenerDelay SAVE_DELAY = new ChangeListenerDelay(1000L, obj -> {
        final List<Schedule> list = new ArrayList<>(SCHEDULES);
        ControlFactory.write(App.getContext(), Utils.EnumKeyList.SCHEDULE_FILE.key, list);
    });

    public static String dateToKey(Calendar calendar) {
        return SDF.format(calendar.getTime());
    }

    /**
     * Matches ids ignoring case. When nothing matches, a new empty schedule for the event is
     * appended to SCHEDULES, so the result is never null and the list can grow; that addition is
     * not saved here.
     */
    public static Schedule get(Event event) {
        Schedule schedule = null;
        for (Schedule scheduleAux : SCHEDULES) {
            if (scheduleAux.id.equalsIgnoreCase(event.id)) {
                schedule = scheduleAux;
                break;
            }
        }
        if (schedule == null) {
            schedule = new Schedule(event.id, event.getDate(), "", null, new ArrayList<>());
            SCHEDULES.add(schedule);
        }
        return schedule;
    }

    /**
     * Keeps only dates strictly after now and returns them in ascending order; a null song gives
     * an empty list.
     */
    public static List<Calendar> getNextSchedules(Music music) {
        final List<Calendar> list = new ArrayList<>();
        if (music != null) {
            final Calendar now = Calendar.getInstance();
            for (final Schedule schedule : SCHEDULES) {
                if (schedule.getDate().after(now) && schedule.contains(music)) {
                    list.add(schedule.getDate());
                }
            }
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Stamps the change time when a schedule is given, then triggers SAVE_DELAY, which writes the
     * whole list; a null schedule still triggers the write.
     */
    public static void save(Schedule schedule) {
        if (schedule != null) {
            schedule.setModifiedTime(System.currentTimeMillis());
        }
        SAVE_DELAY.fireChange();
    }
}
