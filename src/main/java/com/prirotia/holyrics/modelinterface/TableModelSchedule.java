/*
 * Builds a schedule grid whose columns come from the shared ATableModelSchedule state and whose
 * rows are the members included in the schedule settings. Row 0 carries the column names, row 1
 * shows each column's responsible member, and each later row shows a member with a checkbox per
 * column telling whether that member is scheduled there. getValueAt supplies the values and
 * getView turns them into cell views, using two tinted checkbox drawables prepared in the
 * constructor.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MemberController;
import com.prirotia.holyrics.model.Member;
import com.prirotia.holyrics.model.ScheduleSettings;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TableModelSchedule extends ATableModelSchedule {

    private final Context context;
    private final Drawable chkbxOn;
    private final Drawable chkbxOff;
    private final ScheduleSettings set;
    /**
     * Holds the members from MemberController.getAll(true) that the settings contain, in that
     * call's order; table row r, from 2 up, shows members[r - 2].
     */
    private final List<Member> members = new ArrayList();

    public TableModelSchedule(Context context, ScheduleSettings set, Calendar month) {
        super(context, set, month);
        this.context = context;
        this.set = set;
        // Members and drawables are prepared before createView, so the row count and cell views it
        // may query are already complete.
        loadMembers();
        chkbxOn = context.getResources().getDrawable(R.drawable.ic_check_box_24dp);
        if (chkbxOn != null) {
            chkbxOn.setColorFilter(new PorterDuffColorFilter(UtilsUI.getColor(context, com.google.android.material.R.attr.colorPrimaryDark), PorterDuff.Mode.MULTIPLY));
        }
        chkbxOff = context.getResources().getDrawable(R.drawable.ic_check_box_outline_blank_24dp);
        if (chkbxOff != null) {
            chkbxOff.setColorFilter(new PorterDuffColorFilter(UtilsUI.getColor(context, com.google.android.material.R.attr.colorPrimaryDark), PorterDuff.Mode.MULTIPLY));
        }
        createView();
    }

    private void loadMembers() {
        for (Member m : MemberController.getAll(true)) {
            if (set.containsMember(m)) {
                members.add(m);
            }
        }
    }

    @Override
    public boolean isEmpty() {
        // Empty only when there are neither columns nor members.
        return cols.isEmpty() && members.isEmpty();
    }

    @Override
    protected int getItemCellHeaderLinearLayoutId() {
        return R.layout.item_cell_header_linear_layout;
    }

    @Override
    protected View getView(Context context, int rowIndex, int colIndex) {
        Object value = getValueAt(rowIndex, colIndex);
        if (value == null) {
            value = "";
        }
        switch (rowIndex) {
            case 0:
                // Row 0 gets a blank view here; its column names come from getValueAt but are not
                // drawn by this method.
                return new View(context);
            case 1:
                if (colIndex == 0) {
                    TextView header = (TextView) View.inflate(context, R.layout.item_cell_string, null);
                    header.setText(value.toString());
                    return header;
                } else {
                    LinearLayout convertView = (LinearLayout) View.inflate(context, R.layout.item_cell_responsible, null);
                    ((TextView) convertView.findViewById(R.id.textView)).setText(value.toString());
                    return convertView;
                }
            default:
                if (colIndex == 0) {
                    TextView convertView = (TextView) View.inflate(context, R.layout.item_cell_member, null);
                    convertView.setText(value.toString());
                    return convertView;
                } else {
                    LinearLayout convertView = (LinearLayout) View.inflate(context, R.layout.item_cell_boolean, null);
                    ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    // Values that are not Boolean, such as the empty string substituted for null,
                    // leave the image without a checkbox.
                    if (value instanceof Boolean) {
                        imageView.setBackground((Boolean) value ? chkbxOn : chkbxOff);
                    }
                    return convertView;
                }
        }
    }

    @Override
    public int getRowCount() {
        // Two fixed rows, names and responsible, come before the member rows.
        return members.size() + 2;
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
                    // getMember subtracts one again, so row 2 maps to members[0]; any failure
                    // falls through to the default below.
                    return colIndex == 0 ? getMember(rowIndex - 1) : getSchedule(colIndex).isScheduled(getMember(rowIndex - 1));
            }
        } catch (Exception ex) {
        }
        // A failed lookup gives an empty label in the first column and an unchecked value
        // elsewhere.
        return colIndex == 0 ? "" : false;
    }

    public Member getMember(int rowIndex) {
        // Takes rowIndex minus one rather than a table row: 1 gives members[0], while 0, negative
        // values and values past the end give null.
        if (rowIndex == 0) {
            return null;
        }
        try {
            int index = rowIndex - 1;
            if (index >= members.size()) {
                return null;
            }
            return members.get(index);
        } catch (Exception ex) {
        }
        return null;
    }

}
