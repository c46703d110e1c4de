/*
 * Builds the schedule grid by role instead of by member. Columns come from the shared
 * ATableModelSchedule state; row 0 holds the column names, row 1 each column's responsible member,
 * and each later row a member role with the value each column's schedule returns for it. loadRoles
 * picks which roles appear, and getView renders every cell as text, blanking null and false
 * values.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MemberController;
import com.prirotia.holyrics.control.MemberRoleController;
import com.prirotia.holyrics.model.Member;
import com.prirotia.holyrics.model.MemberRole;
import com.prirotia.holyrics.model.Schedule;
import com.prirotia.holyrics.model.ScheduleSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableModelScheduleRoleMode extends ATableModelSchedule {

    private final Context context;
    private final ScheduleSettings set;
    /**
     * Holds roles from MemberRoleController.getAll(true) in that call's order; table row r, from 2
     * up, shows memberRoles[r - 2].
     */
    private final List<MemberRole> memberRoles = new ArrayList();

    public TableModelScheduleRoleMode(Context context, ScheduleSettings set, Calendar month) {
        super(context, set, month);
        this.context = context;
        this.set = set;
        // Roles are loaded before createView, so the row count and cells it may query are already
        // complete.
        loadRoles();
        createView();
    }

    private void loadRoles() {
        Set<Long> rolesId = new HashSet(16);
        // When every member from MemberController.getAll(true) is in the settings, all roles are
        // shown; otherwise only roles held by a member of the settings in some column are kept.
        boolean anyNotAssigned = false;
        for (Member m : MemberController.getAll(true)) {
            if (!set.containsMember(m)) {
                anyNotAssigned = true;
                break;
            }
        }
        if (anyNotAssigned) {
            for (Schedule column : cols) {
                for (Map.Entry<Long, Long> e : column.getRole().entrySet()) {
                    // Map entries run from role id to member id, and the member id is matched as a
                    // string. For example, with members 1 and 2 in the settings and a column
                    // mapping role 10 to member 1 and role 11 to member 3, only role 10 is kept.
                    if (set.containsMember(String.valueOf(e.getValue()))) {
                        rolesId.add(e.getKey());
                    }
                }
            }
            for (MemberRole mr : MemberRoleController.getAll(true)) {
                if (rolesId.contains(mr.getId())) {
                    memberRoles.add(mr);
                }
            }
        } else {
            memberRoles.addAll(MemberRoleController.getAll(true));
        }
    }

    @Override
    public boolean isEmpty() {
        return cols.isEmpty() && memberRoles.isEmpty();
    }

    @Override
    protected int getItemCellHeaderLinearLayoutId() {
        return R.layout.item_cell_header_linear_layout_role_mode;
    }

    @Override
    protected View getView(Context context, int rowIndex, int colIndex) {
        Object value = getValueAt(rowIndex, colIndex);
        // False, which getValueAt returns on failure, is shown as an empty cell rather than the
        // word false.
        if (value == null || Boolean.FALSE.equals(value)) {
            value = "";
        }
        switch (rowIndex) {
            case 0:
                return new View(context);
            case 1:
                if (colIndex == 0) {
                    TextView header = (TextView) View.inflate(context, R.layout.item_cell_member_role, null);
                    header.setText(value.toString());
                    return header;
                } else {
                    TextView convertView = (TextView) View.inflate(context, R.layout.item_cell_member_role_mode, null);
                    convertView.setText(value.toString());
                    return convertView;
                }
            default:
                TextView convertView = (TextView) View.inflate(context, colIndex == 0 ? R.layout.item_cell_member_role : R.layout.item_cell_member_role_mode, null);
                convertView.setText(value.toString());
                return convertView;
        }
    }

    @Override
    public int getRowCount() {
        return memberRoles.size() + 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int colIndex) {
        try {
            switch (rowIndex) {
                case 0:
                    return colsName[colIndex];
                case 1:
                    return colIndex == 0 ? context.getString(R.string.word_responsible) : getSchedule(colIndex).getResponsibleAsMember();
                default:
                    // getMemberRole subtracts one again, so row 2 maps to memberRoles[0].
                    return colIndex == 0 ? getMemberRole(rowIndex - 1) : getSchedule(colIndex).getMemberRole(getMemberRole(rowIndex - 1));
            }
        } catch (Exception ex) {
        }
        return colIndex == 0 ? "" : false;
    }

    public MemberRole getMemberRole(int rowIndex) {
        // Takes rowIndex minus one: 1 gives memberRoles[0], while 0, negative values and values
        // past the end give null.
        if (rowIndex == 0) {
            return null;
        }
        try {
            int index = rowIndex - 1;
            if (index >= memberRoles.size()) {
                return null;
            }
            return memberRoles.get(index);
        } catch (Exception ex) {
        }
        return null;
    }

}
