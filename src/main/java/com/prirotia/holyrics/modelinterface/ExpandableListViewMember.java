/*
 * Expandable list adapter over the members returned by MemberController.getAll(true), read once at
 * construction. Each member is a group row with its name, an icon and a check mark showing whether
 * it is expanded. Each group has one child row with the member's skills and groups rendered as
 * HTML.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MemberController;
import com.prirotia.holyrics.model.Member;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.UtilsUI;

import java.util.List;

public class ExpandableListViewMember extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    private final List<Member> memberList;
    private final Context context;

    public ExpandableListViewMember(Context context) {
        this.context = context;
        this.memberList = MemberController.getAll(true);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return memberList.size();
    }

    /**
     * One detail child per member, so expanding a group always reveals the same single row.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Member member = memberList.get(groupPosition);
        // Reuses a recycled row when one is passed, otherwise inflates a new one.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expanable_list_member, null);
        }
        CheckedTextView groupTV = (CheckedTextView) convertView.findViewById(R.id.expandableListViewMemberCheckedTV);
        groupTV.setText(member.name);
        // The checked state mirrors expansion, so the check mark shows which members are open.
        groupTV.setChecked(isExpanded);
        // The member icon is loaded with the theme's primary text color.
        int color = UtilsUI.getColor(convertView.getContext(), R.attr.colorPrimaryText);
        groupTV.setCompoundDrawablesWithIntrinsicBounds(Img.load(convertView.getContext(), member.getIcon(), color), null, null, null);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expanable_list_member_child, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.expandableListViewMemberTextView);
        // Only groupPosition is used, since each group has just one child.
        Member member = memberList.get(groupPosition);

        StringBuilder formattedText = new StringBuilder();

        formattedText.append(InterfaceUtils.formatChildTitleHTML(context, R.string.word_skills)).append(member.skills).append("\n\n");
        formattedText.append(InterfaceUtils.formatChildTitleHTML(context, R.string.word_groups)).append(member.groupsToString()).append("\n");

        // Html.fromHtml ignores plain newlines, so each "\n" becomes <br>: the skills, a blank
        // line, then the groups.
        textView.setText(Html.fromHtml(formattedText.toString().replace("\n", "<br>")));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

}
