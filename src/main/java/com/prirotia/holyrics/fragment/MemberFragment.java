/*
 * Shows the member list in an expandable list with a message when there are no members. init()
 * builds a new adapter and sets the empty message from MemberController.getAll(true), both on
 * creation and on updateFragment; back collapses any open groups.
 */
package com.prirotia.holyrics.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MemberController;
import com.prirotia.holyrics.modelinterface.ExpandableListViewMember;

public class MemberFragment extends Fragment implements IFragment {

    private ExpandableListView listView;
    private TextView textViewEmpty;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_members, container, false);
        listView = rootView.findViewById(R.id.expandableListViewMembers);
        textViewEmpty = rootView.findViewById(R.id.textViewEmpty);

        init();
        return rootView;
    }

    private void init() {
        // A fresh adapter is installed on each call, so updateFragment reloads the members shown.
        listView.setAdapter(new ExpandableListViewMember(this.getContext()));
        textViewEmpty.setVisibility(MemberController.getAll(true).isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Collapses every expanded group and reports back as handled if at least one was open;
        // with none open, the key is left to the caller.
        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
            if (listView.isGroupExpanded(i)) {
                handled = true;
                listView.collapseGroup(i);
            }
        }
        return handled;
    }

    @Override
    public void updateFragment() {
        init();
    }
}
