/*
 * Keeps the schedule's member filter as a ';'-separated list of member ids in a stored setting.
 * getMemberFilterList reads that list and drops the ids of members that
 * MemberController.getAll(true) no longer returns. loadAllMemberFilterList builds a list of every
 * current member's id, and setMemberFilterList writes a list back in the same format.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.text.TextUtils;

import com.prirotia.holyrics.control.MemberController;
import com.prirotia.holyrics.model.Member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScheduleUtils {

    public static List<String> getMemberFilterList(Context context) {
        final String key = Utils.EnumKeyList.SCHEDULE_SETTINGS_MEMBER_FILTER.getKey(context, "");
        final String[] split = key.split(";");

        List<String> list = new ArrayList<>(Arrays.asList(split));
        // An empty setting splits into one empty string, which is removed here; any other empty
        // entry falls out in the loop below, because no id string is empty.
        list.remove("");
        Set<String> setIds = new HashSet<>();
        for (Member m : MemberController.getAll(true)) {
            setIds.add(Long.toString(m.id));
        }
        // drop ids of members that no longer exist
        for (int i = 0; i < list.size(); i++) {
            if (!setIds.contains(list.get(i))) {
                list.remove(i);
                // Stepping back keeps the element that shifted into slot i from being skipped. For
                // example, stored "3;7;9" with members 3 and 9 leaves ["3", "9"].
                i--;
            }
        }
        return list;
    }

    public static List<String> loadAllMemberFilterList() {
        final List<Member> memberList = MemberController.getAll(true);
        final List<String> filterList = new ArrayList<>(memberList.size());
        for (Member member : memberList) {
            filterList.add(Long.toString(member.id));
        }
        return filterList;
    }

    public static void setMemberFilterList(Context context, List<String> list) {
        // An empty list stores an empty string, which reads back as an empty filter.
        final String key = TextUtils.join(";", list);
        Utils.EnumKeyList.SCHEDULE_SETTINGS_MEMBER_FILTER.setKey(context, key);
    }

}
