/*
 * Shows one month of worship services and events in an expandable list, with buttons to step a
 * month back or forward and a tappable date label that opens a month-and-year chooser. Every
 * change to the shared date calendar goes through dateChanged. That method rebuilds the list from
 * both controllers, sets a new adapter and refreshes the label. Only the first load scrolls to the
 * next upcoming event. A back press collapses any open groups and reports whether it did.
 */
package com.prirotia.holyrics.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.EventController;
import com.prirotia.holyrics.control.WorshipController;
import com.prirotia.holyrics.model.Event;
import com.prirotia.holyrics.model.Worship;
import com.prirotia.holyrics.model.pojo.Pair;
import com.prirotia.holyrics.modelinterface.ExpandableListViewWorshipAndEvents;
import com.prirotia.holyrics.util.EventUtils;
import com.prirotia.holyrics.util.popup.PopupMonthAndYearChooser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Worship And Events Fragment
 *
 */
public class WorshipAndEventsFragment extends Fragment implements IFragment, PopupMonthAndYearChooser.MonthAndYearChooserListener {

    private ExpandableListView listView;
    private TextView textViewDate;
    private TextView textViewEmpty;
    private ImageButton imageButtonPreviousMonth;
    private ImageButton imageButtonNextMonth;
    /**
     * Month being shown. It starts at the current moment, and only its month and year are read
     * when loading.
     */
    private Calendar date = Calendar.getInstance();
    /**
     * True until the first dateChanged call ends, so the scroll to the next event happens once per
     * fragment instance, not on later month changes or updates.
     */
    private boolean scrollToNextEvent = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_worship_and_events, container, false);
        listView = (ExpandableListView) v.findViewById(R.id.expandableListViewWorshipAndEvents);
        textViewDate = v.findViewById(R.id.fragmentWorshipAndEventsDateTV);
        textViewEmpty = v.findViewById(R.id.textViewEmpty);
        imageButtonPreviousMonth = v.findViewById(R.id.fragmentWorshipAndEventsButtonPreviousMonth);
        imageButtonNextMonth = v.findViewById(R.id.fragmentWorshipAndEventsButtonNextMonth);
        // Listeners are wired before the first load, and dateChanged relies on the views bound
        // above.
        init();
        dateChanged();
        return v;
    }

    private void init() {
        imageButtonPreviousMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add rolls the year and clamps the day, so January minus one month is
                // December of the previous year, and a 31st becomes the last day of a shorter
                // month.
                date.add(Calendar.MONTH, -1);
                dateChanged();
            }
        });
        imageButtonNextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                date.add(Calendar.MONTH, 1);
                dateChanged();
            }
        });
        textViewDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMonthAndYearChooser.monthAndYearChooser(getContext(), date, WorshipAndEventsFragment.this);
            }
        });
    }

    private void dateChanged() {
        List<Event> list = new ArrayList<>();
        int month = date.get(Calendar.MONTH);
        int year = date.get(Calendar.YEAR);
        // Worship services come back as pairs, and only the Event half is kept so both sources fit
        // one list: worship entries first, then plain events.
        for (Pair<Worship, Event> pair : WorshipController.searchAsEvent(month, year, true, true)) {
            list.add(pair.getVal());
        }
        list.addAll(EventController.find(month, year));
        // The empty-state text shows only when neither source returned anything.
        textViewEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setAdapter(new ExpandableListViewWorshipAndEvents(getContext(), list));
        // The month name follows the device locale, while the year is the plain number from the
        // calendar.
        textViewDate.setText(String.format(Locale.US, "%s / %s", date.getDisplayName(Calendar.MONTH, Calendar.LONG_FORMAT, Locale.getDefault()), year));
        if (scrollToNextEvent) {
            Calendar today = Calendar.getInstance();
            // Hour, minute and second are zeroed so the reference point is the start of the
            // current day rather than the current time.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            final int index = EventUtils.getNextEventIndex(today, list);
            // Only a positive index scrolls, since index 0 is already at the top of the list.
            if (index > 0) {
                // Posting defers the scroll until the list has processed the adapter set just
                // above.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPositionFromTop(index, 0);
                    }
                });
            }
        }
        scrollToNextEvent = false;
    }

    @Override
    public boolean onBackPressed() {
        boolean process = false;
        // Every expanded group is collapsed, not just the first. The result is true only when at
        // least one was open, so a back press with nothing expanded is not handled here.
        for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
            if (listView.isGroupExpanded(i)) {
                listView.collapseGroup(i);
                process = true;
            }
        }
        return process;
    }

    @Override
    public void updateFragment() {
        // Reloads the month currently held in date, with no scroll because the first load cleared
        // the flag.
        dateChanged();
    }

    @Override
    public void dateSelected(int month, int year) {
        // Month and year are replaced and the day of month becomes the first. The time is kept.
        date.set(Calendar.DAY_OF_MONTH, 1);
        // Setting the day to 1 before the month keeps a day such as the 31st from spilling into
        // the next month when the new month is shorter, which the lenient Calendar would otherwise
        // do when it normalises. The month must use Calendar's zero-based numbering.
        date.set(Calendar.MONTH, month);
        date.set(Calendar.YEAR, year);
        dateChanged();
    }

}
