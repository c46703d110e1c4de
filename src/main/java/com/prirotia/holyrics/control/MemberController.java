/*
 * Holds the staff Member list, loaded from storage into a static list, and offers filtered and
 * by-id lookups over it.
 */
package com.prirotia.holyrics.control;

import android.content.Context;

import com.prirotia.holyrics.model.Member;
import com.prirotia.holyrics.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MemberController implements Serializable {

    private static final long serialVersionUID = 12491L;
    private static final List<Member> STAFF = new ArrayList<>();

    /**
     * Replaces the whole list with what ControlFactory loads for the staff key; the getters read
     * the list exactly as the last load left it.
     */
    public static void load(Context context) {
        STAFF.clear();
        STAFF.addAll(ControlFactory.load(context, Utils.EnumKeyList.STAFF_FILE.key, Member.class));
    }

    /**
     * Returns a new list, so callers can change it without touching STAFF; when activeOnly is
     * false every member is included.
     */
    public static List<Member> getAll(boolean activeOnly) {
        List<Member> list = new ArrayList<>();
        for (Member member : STAFF) {
            if (activeOnly && !member.isActive()) {
                /*
                 * DISABLED
                 */
                continue;
            }
            list.add(member);
        }
        return list;
    }

    /**
     * Linear scan that returns the first member with this id, or null when none matches.
     */
    public static Member get(long id) {
        for (Member member : STAFF) {
            if (member.id == id) {
                return member;
            }
        }
        return null;
    }

    public static boolean isEmpty() {
        return STAFF.isEmpty();
    }
}
