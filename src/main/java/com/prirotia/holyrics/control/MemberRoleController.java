/*
 * Keeps the MemberRole list loaded from storage in a static list and offers filtered views,
 * lookups by id and counts over it.
 */
package com.prirotia.holyrics.control;

import android.content.Context;

import com.prirotia.holyrics.model.MemberRole;
import com.prirotia.holyrics.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MemberRoleController {

    private static final List<MemberRole> LIST = new ArrayList<>();

    /**
     * Clears the list and then refills it from ControlFactory, so a reload drops roles that are no
     * longer stored.
     */
    public static void load(Context context) {
        LIST.clear();
        LIST.addAll(ControlFactory.load(context, Utils.EnumKeyList.MEMBER_ROLE_FILE.key, MemberRole.class));
    }

    /**
     * Builds a new list on each call; inactive roles are left out only when activeOnly is true.
     */
    public static List<MemberRole> getAll(boolean activeOnly) {
        List<MemberRole> list = new ArrayList<>();
        for (MemberRole memberRole : LIST) {
            if (activeOnly && !memberRole.isActive()) {
                /*
                 * DISABLED
                 */
                continue;
            }
            list.add(memberRole);
        }
        return list;
    }

    /**
     * Returns the first role with a matching id, or null.
     */
    public static MemberRole get(long id) {
        for (MemberRole memberRole : LIST) {
            if (memberRole.id == id) {
                return memberRole;
            }
        }
        return null;
    }

    /**
     * Without the filter this is the stored size. With it, only active roles are counted; for
     * example, three roles with one inactive give 2.
     */
    public static int getSize(boolean activeOnly) {
        if (!activeOnly) {
            return LIST.size();
        }
        int size = 0;
        for (MemberRole memberRole : LIST) {
            if (memberRole.isActive()) {
                /*
                 * ACTIVE
                 */
                size++;
            }
        }
        return size;
    }
}
