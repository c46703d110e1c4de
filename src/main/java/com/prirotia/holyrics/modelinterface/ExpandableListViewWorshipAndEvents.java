/*
 * Adapts a list of scheduled events to an expandable list, sorted by date when the adapter is
 * built. Each event is one group whose header shows a formatted date and, when present, the event
 * name. Its single child shows HTML details from EventUtils.generateHTMLInfo in a TextView
 * prepared for clickable links. Group and child are both looked up by groupPosition in the same
 * sorted list.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Event;
import com.prirotia.holyrics.util.EventUtils;
import com.prirotia.holyrics.util.HTMLUtils;
import com.prirotia.pojo.FixedLinkMovementMethod;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExpandableListViewWorshipAndEvents extends BaseExpandableListAdapter {
    
    //<editor-fold defaultstate="collapsed" desc="Fields">
    private final LayoutInflater inflater;
    private final Context context;
    private final List<Event> list;
    //</editor-fold>

    /**
     * Adapter para o expandable list dos eventos programados
     */
    public ExpandableListViewWorshipAndEvents(Context context, List<Event> events) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The caller's list is kept by reference, and the sort below reorders that same list in
        // place.
        list = events;
        Collections.sort(list, new Comparator<Event>() {
            
            @Override
            public int compare(Event o1, Event o2) {
                // Ascending order by getDate() compared with compareTo, so the earliest event
                // comes first.
                return o1.getDate().compareTo(o2.getDate());
            }
        });
    }
    
    @Override
    public Object getChild(int i, int i1) {
        return null;
    }
    
    @Override
    public long getChildId(int i, int i1) {
        return 0;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expanable_list_worship_and_events_child, null);
        }
        TextView textView = ((TextView) convertView.findViewById(R.id.expandableListViewWorshipAndEventsTextView));
        // The link-handling setup is applied on every bind before the HTML details are set into
        // the text view.
        FixedLinkMovementMethod.fix(textView);
        HTMLUtils.setupTextViewHTML(context, textView, EventUtils.generateHTMLInfo(context, list.get(groupPosition), true), true);
        return convertView;
    }
    
    @Override
    public int getChildrenCount(int i) {
        // Each event has exactly one child, the details view.
        return 1;
    }
    
    @Override
    public Object getGroup(int i) {
        return null;
    }
    
    @Override
    public int getGroupCount() {
        return list.size();
    }
    
    @Override
    public long getGroupId(int i) {
        return 0;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Event event = list.get(groupPosition);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expanable_list_worship_and_events, null);
        }
        CheckedTextView checkedTextView = (CheckedTextView) convertView.findViewById(R.id.expandableListViewWorshipAndEventsCheckedTV);
        // The header text is the date in day-of-month, day-of-week and time format, taken from the
        // event.
        checkedTextView.setText(EventUtils.getDateString(EventUtils.EnumEventDateFormat.DAY_OF_MONTH__DAY_OF_WEEK__TIME, event));
        checkedTextView.setChecked(isExpanded);
        // The name is written only when non-empty, but the visibility below is always set. A
        // recycled view that showed an earlier name is therefore hidden for events without one.
        if (!event.name.isEmpty()) {
            ((TextView)convertView.findViewById(R.id.expandableListViewWorshipAndEventsTVInfo)).setText(event.name);
        }
        convertView.findViewById(R.id.expandableListViewWorshipAndEventsTVInfo).setVisibility(event.name.isEmpty() ? View.GONE : View.VISIBLE);
        return convertView;
    }
    
    @Override
    public boolean hasStableIds() {
        return false;
    }
    
    @Override
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }
    
}
