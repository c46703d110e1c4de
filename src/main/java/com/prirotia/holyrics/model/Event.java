/*
 * Holds a serializable named event with an id, a description and a timestamp truncated to the
 * whole minute. The Calendar is not stored but rebuilt lazily from datetime. Equality and hashing
 * use the id, ignoring case.
 */
package com.prirotia.holyrics.model;

import com.prirotia.holyrics.util.StringUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Event implements Serializable {

    private static final long serialVersionUID = 12491L;

    public final String id;
    public final String name;
    public final long datetime;
    public final String desc;
    private transient Calendar date;

    public Event(String id, String name, Calendar date, String desc) {
        this.id = id;
        this.name = name;
        // Zeroes seconds and milliseconds on the caller's own Calendar, so the passed object
        // changes too; 10:15:42.500 is stored as 10:15:00.000.
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        this.datetime = date.getTimeInMillis();
        this.desc = desc;
    }

    public Event(Calendar date) {
        // The id comes from System.nanoTime, and name and description are empty.
        this(Long.toString(System.nanoTime()), "", date, "");
    }

    public Calendar getDate() {
        // Built on first use from datetime. The same instance is returned afterwards, so changes a
        // caller makes to it show up in later calls.
        if (date == null) {
            date = Calendar.getInstance();
            date.setTimeInMillis(datetime);
        }
        return date;
    }

    @Override
    public String toString() {
        return String.format("%s - %s", name, SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL, SimpleDateFormat.SHORT).format(getDate().getTime()));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Event) {
            return ((Event) obj).id.equalsIgnoreCase(id);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Matches equals, which ignores case.
        int hash = 3;
        hash = 19 * hash + StringUtils.hashIgnoreCase(this.id);
        return hash;
    }
}
