/*
 * Builds one month's schedule table as Android views. Columns are the month's schedules from
 * recurring worships and from one-off events, kept only when the settings' worship filter accepts
 * them, and sorted by date; column 0 is the name column. Subclasses supply the row count, cell
 * values and cell views. createView then assembles a fixed first column, a block of scrollable
 * columns and a separate header row whose cells open the linked event on click.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.EventController;
import com.prirotia.holyrics.control.ScheduleController;
import com.prirotia.holyrics.control.WorshipController;
import com.prirotia.holyrics.model.Event;
import com.prirotia.holyrics.model.Schedule;
import com.prirotia.holyrics.model.ScheduleSettings;
import com.prirotia.holyrics.model.Worship;
import com.prirotia.holyrics.model.pojo.Pair;
import com.prirotia.holyrics.util.EventUtils;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.PopUpFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ATableModelSchedule {

    /**
     * Links each column's schedule to the event it came from; getHeader uses it to decide whether
     * a header cell is clickable.
     */
    protected final Map<Schedule, Event> map = new HashMap<>();

    private final Context context;
    private final ScheduleSettings set;
    private final Calendar date;
    protected final LinearLayout view;
    protected final LinearLayout header;
    /**
     * Sorted by date; position i in this list is table column i + 1.
     */
    protected final List<Schedule> cols;
    /**
     * Header texts, one longer than cols because index 0 holds the name column label.
     */
    protected final String[] colsName;

    public ATableModelSchedule(Context context, ScheduleSettings set, Calendar date) {
        this.context = context;
        this.set = set;
        this.date = date;
        this.view = (LinearLayout) View.inflate(context, R.layout.fragment_schedule_page, null);
        this.header = new LinearLayout(context);
        this.header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.header.setOrientation(LinearLayout.HORIZONTAL);
        this.cols = new ArrayList<>();
        // Must run before colsName is sized, because that size comes from the number of collected
        // columns.
        setupColumns();
        this.colsName = new String[cols.size() + 1];
        setupColsName();
    }

    private void setupColumns() {
        ScheduleSettings.WorshipFilter worshipFilter = set.getWorshipFilter();
        for (Worship worship : WorshipController.getAll(true)) {
            for (Pair<Worship, Event> e : WorshipController.daysOfMonthAsEvent(worship, date.get(Calendar.MONTH), date.get(Calendar.YEAR), true)) {
                Event event = e.getVal();
                Schedule schedule = ScheduleController.get(event);
                if (worshipFilter.check(schedule, set)) {
                    cols.add(schedule);
                    map.put(schedule, event);
                }
            }
        }
        List<Event> eventList = EventController.find(date.get(Calendar.MONTH), date.get(Calendar.YEAR));
        for (Event e : eventList) {
            Schedule schedule = ScheduleController.get(e);
            if (worshipFilter.check(schedule, set)) {
                cols.add(schedule);
                map.put(schedule, e);
            }
        }
        // Worship dates and event dates were appended in two separate batches, so this sort
        // interleaves them into one chronological order.
        Collections.sort(cols, new Comparator<Schedule>() {
            @Override
            public int compare(Schedule o1, Schedule o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        });
    }

    private void setupColsName() {
        colsName[0] = context.getString(R.string.word_name);
        for (int i = 1; i < colsName.length; i++) {
            Schedule schedule = cols.get(i - 1);
            Calendar cal = schedule.getDate();
            // Gives the day of month and short weekday, then the short time on a second line, e.g.
            // "5 (Sun)" then "7:00 PM" in an English locale; getHeader turns the %n break into
            // <br>.
            String str = String.format("%s (%s)%n%s",
                    cal.get(Calendar.DAY_OF_MONTH),
                    cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT_FORMAT,
                            Locale.getDefault()),
                    SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT,
                            Locale.getDefault()).format(cal.getTime()));
            colsName[i] = str;
        }
    }

    public abstract int getRowCount();

    public int getColumnCount() {
        return colsName.length;
    }

    protected abstract Object getValueAt(int rowIndex, int columnIndex);

    public abstract boolean isEmpty();

    protected abstract View getView(Context context, int rowIndex, int columnIndex);

    protected abstract int getItemCellHeaderLinearLayoutId();

    protected Schedule getSchedule(int columnIndex) {
        // Column 0 is the name column and has no schedule.
        if (columnIndex == 0) {
            return null;
        }
        // An index past the end of cols yields null instead of an exception, so getHeader falls
        // back to plain text.
        try {
            return cols.get(columnIndex - 1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills the layout from the subclass's data. Row 0 is the header, so the body loops start at
     * 1, and even rows get cellShape1 while odd rows get cellShape2 for striping. The constructor
     * does not call this, and each call appends views without removing earlier ones.
     */
    protected void createView() {
        LinearLayout firstColumn = (LinearLayout) view.findViewById(R.id.firstColumn);
        LinearLayout scrollLayout = (LinearLayout) view.findViewById(R.id.scrollLayout);
        // Resets the first column and the header to their start before filling.
        firstColumn.scrollTo(0, 0);
        header.scrollTo(0, 0);
        int cellShape1;
        int cellShape2;
        if (MainActivity.DARK_THEME) {
            cellShape1 = R.drawable.cell_shape_1_dark;
            cellShape2 = R.drawable.cell_shape_2_dark;
        } else {
            cellShape1 = R.drawable.cell_shape_1_default;
            cellShape2 = R.drawable.cell_shape_2_default;
        }
        for (int rowIndex = 1; rowIndex < getRowCount(); rowIndex++) {
            View v = getView(context, rowIndex, 0);
            v.setBackgroundResource(rowIndex % 2 == 0 ? cellShape1 : cellShape2);
            firstColumn.addView(v);
        }
        // Each data column becomes its own inflated vertical layout in scrollLayout, and its
        // header cell is added to header in the same order so the two line up.
        for (int columnIndex = 1; columnIndex < getColumnCount(); columnIndex++) {
            LinearLayout linearLayout = (LinearLayout) View.inflate(context, R.layout.fragment_schedule_table_column, null);
            getView(context, 0, columnIndex).setBackgroundResource(cellShape1);
            header.addView(getHeader(columnIndex));
            for (int rowIndex = 1; rowIndex < getRowCount(); rowIndex++) {
                View v = getView(context, rowIndex, columnIndex);
                v.setBackgroundResource(rowIndex % 2 == 0 ? cellShape1 : cellShape2);
                linearLayout.addView(v);
            }
            scrollLayout.addView(linearLayout);
        }
    }

    public View getView() {
        return view;
    }

    public View getHeader() {
        return header;
    }

    /**
     * Builds one header cell from the row-0 value, using "" for null. A column with a linked event
     * gets underlined HTML text, with <br> for line breaks, and opens the event popup on click.
     * Other columns, including column 0 whose schedule is null, show plain text.
     */
    public View getHeader(int columnIndex) {
        Object value = getValueAt(0, columnIndex);
        if (value == null) {
            value = "";
        }
        LinearLayout linearLayout = (LinearLayout) View.inflate(context, getItemCellHeaderLinearLayoutId(), null);
        TextView textView = (TextView) linearLayout.findViewById(R.id.textView);
        Schedule schedule = getSchedule(columnIndex);
        // Final so the click listener can capture it.
        final Event e = map.get(schedule);
        if (e != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopUpFactory.event(context, e);
                }
            });
            textView.setText(Html.fromHtml("<html><u>" + value.toString().replace("\n", "<br>") + "</u>"));
        } else {
            textView.setText(value.toString());
        }
        textView.setBackgroundResource(Img.attrToId(R.drawable.cell_shape_1_default, R.drawable.cell_shape_1_dark));
        return linearLayout;
    }

    /**
     * Delegates to EventUtils with the date-sorted cols list, not with table column indices that
     * include the name column.
     */
    public int getNextEventColIndex(Calendar date) {
        return EventUtils.getNextScheduleIndex(date, cols);
    }
}
