/*
 * Keeps the schedule screen's settings in one process-wide instance: a member filter list, a view
 * mode and a worship filter. Each is loaded from persisted keys through ScheduleUtils and
 * Utils.EnumKeyList the first time getInstance is called with a Context. Setters update the
 * in-memory value and then persist it. dispose drops the instance, so the next getInstance reloads
 * from storage. WorshipFilter.check uses the member filter and the view mode to decide whether a
 * Schedule is shown.
 */
package com.prirotia.holyrics.model;

import android.content.Context;

import com.prirotia.holyrics.util.ScheduleUtils;
import com.prirotia.holyrics.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ScheduleSettings {

    private static ScheduleSettings INSTANCE;
    /**
     * Guards every read and write of membersFilter.
     */
    private final transient Object membersFilterLock = new Object();
    private final List<String> membersFilter;
    private ViewMode viewMode;
    private WorshipFilter worshipFilter;

    public static synchronized ScheduleSettings getInstance(Context c) {
        if(INSTANCE == null) {
            INSTANCE = new ScheduleSettings(c);
        }
        return INSTANCE;
    }
    
    public static synchronized void dispose() {
        INSTANCE = null;
    }

    private ScheduleSettings(Context c) {
        membersFilter = ScheduleUtils.getMemberFilterList(c);
        // A missing or unknown stored value falls back through get: to MEMBER here, and to ALL for
        // the worship filter.
        viewMode = ViewMode.get(Utils.EnumKeyList.SCHEDULE_SETTINGS_VIEW_MODE.getKey(c, ""));
        worshipFilter = WorshipFilter.get(Utils.EnumKeyList.SCHEDULE_SETTINGS_WORSHIP_FILTER.getKey(c, ""));
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(Context c, ViewMode viewMode) {
        this.viewMode = viewMode;
        Utils.EnumKeyList.SCHEDULE_SETTINGS_VIEW_MODE.setKey(c, viewMode.name());
    }

    public WorshipFilter getWorshipFilter() {
        return worshipFilter;
    }

    public void setWorshipFilter(Context c, WorshipFilter worshipFilter) {
        this.worshipFilter = worshipFilter;
        Utils.EnumKeyList.SCHEDULE_SETTINGS_WORSHIP_FILTER.setKey(c, worshipFilter.name());
    }

    public void setViewMode(Context c, String v) {
        setViewMode(c, ViewMode.get(v));
    }

    public void setWorshipFilter(Context c, String v) {
        setWorshipFilter(c, WorshipFilter.get(v));
    }

    public List<String> getMembersFilter() {
        synchronized (membersFilterLock) {
            // An empty filter means no filtering, so all member ids from
            // ScheduleUtils.loadAllMemberFilterList are returned. Otherwise a copy of the filter
            // is returned.
            return membersFilter.isEmpty() ? ScheduleUtils.loadAllMemberFilterList() : new ArrayList<>(membersFilter);
        }
    }

    public HashSet<Long> getMembersFilterLong() {
        List<String> lstStr = getMembersFilter();
        HashSet<Long> lst = new HashSet<>(lstStr.size());
        lstStr.forEach((s) -> {
            try {
                // Entries that don't parse as long are dropped. For example, ["12", "x"] yields
                // {12}.
                lst.add(Long.parseLong(s));
            } catch (Exception ex) {
            }
        });
        return lst;
    }

    public ScheduleSettings setMemberFilter(Context c, List<String> filter) {
        synchronized (membersFilterLock) {
            membersFilter.clear();
            membersFilter.addAll(filter);
        }
        // Persisting happens outside the lock, after the in-memory list is replaced.
        ScheduleUtils.setMemberFilterList(c, filter);
        return this;
    }
    
    public boolean containsMember(String memberId) {
        synchronized (membersFilterLock) {
            // An empty filter accepts every member id, which is consistent with getMembersFilter.
            return membersFilter.isEmpty() || membersFilter.contains(memberId);
        }
    }
    
    public boolean containsMember(Member member) {
        try {
            // A null member throws inside the try and yields false.
            return containsMember(Long.toString(member.id));
        } catch (Exception e) {
            return false;
        }
    }

    public static enum ViewMode {
        MEMBER,
        ROLE;

        public boolean isMember() {
            return this == MEMBER;
        }

        public boolean isRole() {
            return this == ROLE;
        }

        public static ViewMode get(String v) {
            try {
                // valueOf throws on null or on an unknown name, and both cases map to MEMBER.
                return ViewMode.valueOf(v);
            } catch (Exception e) {
                return MEMBER;
            }
        }
    }

    public static enum WorshipFilter {
        ALL,
        ONLY_SCHEDULE;

        public boolean isAll() {
            return this == ALL;
        }

        public boolean isOnlySchedule() {
            return this == ONLY_SCHEDULE;
        }

        public static WorshipFilter get(String v) {
            try {
                return WorshipFilter.valueOf(v);
            } catch (Exception e) {
                return ALL;
            }
        }

        public boolean check(Schedule schedule, ScheduleSettings settings) {
            switch (this) {
                case ONLY_SCHEDULE:
                    return checkOnlySchedule(schedule, settings);

            }
            // ALL, and any other value, lets every schedule pass.
            return true;
        }

        private boolean checkOnlySchedule(Schedule schedule, ScheduleSettings settings) {
            // A schedule passes if its responsible member is in the filter. Otherwise, in MEMBER
            // mode it passes if any filtered id has a true staff flag, and in ROLE mode if any
            // filtered id holds a role. Example: filter {5}, responsible 7, ROLE mode, role map {2
            // -> 5}: 7 is not in the filter, but isScheduledAnyRole(5) is true, so the schedule
            // passes.
            HashSet<Long> members = settings.getMembersFilterLong();
            Long idResponsible = schedule.getResponsible();
            if (idResponsible != null && members.contains(idResponsible)) {
                return true;
            }
            switch (settings.getViewMode()) {
                case MEMBER:
                case ROLE:
                    boolean isRole = settings.getViewMode().isRole();
                    for (Long id : members) {
                        if (!isRole && schedule.isScheduled(id)) {
                            return true;
                        } else if (isRole && schedule.isScheduledAnyRole(id)) {
                            return true;
                        }
                    }
                    return false;
            }
            return true;
        }
    }

}
