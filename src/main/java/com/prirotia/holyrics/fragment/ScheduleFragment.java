/*
 * Shows one month of a schedule as a table whose body scrolls sideways under a separate header,
 * and lets the user step back or forward a month or pick a month and year from a popup. Each date
 * change goes through dateChanged to refreshTableModel. That method shows a waiting popup and
 * builds a table model on a background thread. It then swaps the body and header views on the UI
 * thread, updates the labels, and links the header's horizontal scroll to the body's. The shared
 * Calendar is changed by the listeners and read by the background task.
 */
package com.prirotia.holyrics.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.ScheduleSettings;
import com.prirotia.holyrics.modelinterface.ATableModelSchedule;
import com.prirotia.holyrics.modelinterface.TableModelSchedule;
import com.prirotia.holyrics.modelinterface.TableModelScheduleRoleMode;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaiting;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.util.popup.PopupMonthAndYearChooser;

import java.util.Calendar;
import java.util.Locale;

public class ScheduleFragment extends Fragment implements IFragment, PopupMonthAndYearChooser.MonthAndYearChooserListener {

    /**
     * Static, so it is shared by every instance while the class stays loaded;
     * checkScrollToNextEvent clears it on its first call, so the jump to the next event happens on
     * one refresh only.
     */
    private static boolean scrollToNextEvent = true;

    private ImageButton imageButtonNextMonth;
    private ImageButton imageButtonPreviousMonth;
    private TextView textViewDate;
    private ScrollView scrollViewContent;
    private HorizontalScrollView scrollViewHeader;
    /**
     * Holds the month being shown; the arrow buttons and dateSelected change it, and
     * refreshTableModel's background task reads it.
     */
    private Calendar date;
    private TextView textViewEmpty;
    private TextView textViewName;
    /**
     * Kept between refreshes so the previous listener can be removed before a new one is
     * registered.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    /**
     * Keeps the name label as wide as the first cell of the table's first column each time that
     * cell is laid out again.
     */
    private final View.OnLayoutChangeListener textViewNameLayoutChangeListenerWidth = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // A layout pass with all four bounds at zero gives no usable width, so it is skipped.
            if ((left == 0) && (top == 0) && (right == 0) && (bottom == 0)) {
                return;
            }
            textViewName.setWidth(v.getWidth());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);
        scrollViewContent = (ScrollView) view.findViewById(R.id.scrollViewContent);
        scrollViewHeader = (HorizontalScrollView) view.findViewById(R.id.scrollViewHeader);
        imageButtonPreviousMonth = (ImageButton) view.findViewById(R.id.buttonPreviousMonth);
        imageButtonNextMonth = (ImageButton) view.findViewById(R.id.buttonNextMonth);
        textViewDate = (TextView) view.findViewById(R.id.dateTV);
        textViewEmpty = (TextView) view.findViewById(R.id.textViewEmpty);
        textViewName = (TextView) view.findViewById(R.id.textViewName);
        // Starts on the current month.
        date = Calendar.getInstance();
        init();
        dateChanged();
        return view;
    }

    private void init() {
        imageButtonPreviousMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add carries into the year and clamps the day, so going back from
                // January gives December of the previous year, and going back from March 31 lands
                // on the last day of February.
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
                PopupMonthAndYearChooser.monthAndYearChooser(getContext(), date, ScheduleFragment.this);
            }
        });
    }

    private void dateChanged() {
        refreshTableModel();
    }

    private void refreshTableModel() {
        // The empty back-key handler keeps the popup open until onPostExecute dismisses it.
        final PopUpWaiting popUpWaiting = new PopUpWaiting(getContext()) {

            @Override
            public void onKeyCodeBackPressed() {
            }
        };
        popUpWaiting.show();
        new AsyncTask<Void, Void, ATableModelSchedule>() {

            @Override
            protected ATableModelSchedule doInBackground(Void... voids) {
                ScheduleSettings settings = ScheduleSettings.getInstance(getContext());
                // The settings' view mode picks the model: role mode builds
                // TableModelScheduleRoleMode, anything else builds TableModelSchedule, both for
                // the same month.
                return settings.getViewMode().isRole() ? new TableModelScheduleRoleMode(getContext(), settings, date) : new TableModelSchedule(getContext(), settings, date);
            }

            @Override
            protected void onPostExecute(ATableModelSchedule tableModel) {
                super.onPostExecute(tableModel);
                scrollViewContent.removeAllViews();
                scrollViewContent.addView(tableModel.getView());

                scrollViewHeader.removeAllViews();
                scrollViewHeader.addView(tableModel.getHeader());

                // The header goes back to its left edge whenever a new table is shown.
                scrollViewHeader.scrollTo(0, 0);

                scrollViewContent.invalidate();
                scrollViewHeader.invalidate();

                final boolean empty = tableModel.isEmpty();
                // Month name in the device locale, a slash, then the year; Locale.US only controls
                // the number format of the pattern.
                textViewDate.setText(String.format(Locale.US, "%s / %s", date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()), date.get(Calendar.YEAR)));
                textViewEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
                // With no entries the table, header and name label are hidden and only the empty
                // message is shown.
                setVisibility(!empty, scrollViewContent, scrollViewHeader, textViewName);

                LinearLayout firstColumn = (LinearLayout) scrollViewContent.findViewById(R.id.firstColumn);
                if (firstColumn.getChildCount() > 0) {
                    // Removing before adding means the same cell never carries the width listener
                    // twice.
                    firstColumn.getChildAt(0).removeOnLayoutChangeListener(textViewNameLayoutChangeListenerWidth);
                    firstColumn.getChildAt(0).addOnLayoutChangeListener(textViewNameLayoutChangeListenerWidth);
                }

                final HorizontalScrollView scrollView = (HorizontalScrollView) scrollViewContent.findViewById(R.id.scrollViewSchedule);
                // Drops the listener from the previous refresh so the header is driven by one
                // listener only.
                if (scrollChangedListener != null) {
                    scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
                }
                scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // The header copies only the body's horizontal offset and keeps its own
                        // vertical one.
                        scrollViewHeader.scrollTo(scrollView.getScrollX(), scrollViewHeader.getScrollY());
                    }
                };
                scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);

                checkScrollToNextEvent(tableModel, scrollView);
                // Sets the width right away from the first column; the layout listener above
                // updates it on later layout changes.
                textViewName.setWidth(scrollViewContent.findViewById(R.id.firstColumn).getWidth());
                textViewName.invalidate();
                popUpWaiting.dismiss();
            }

        }.execute();
    }

    private void setVisibility(boolean value, View... views) {
        for (View view : views) {
            view.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Scrolls the body to the column of the next event, counted from now, using the width of the
     * first column of scrollLayout as a fixed step. For example, index 3 with a 120 px child gives
     * x = 360. Index 0 or less, or an empty layout, leaves the position unchanged. The scroll is
     * posted so it runs after the pending layout, when widths are known. Any exception skips the
     * scroll, and the flag is cleared either way.
     */
    private void checkScrollToNextEvent(ATableModelSchedule tableModel, final HorizontalScrollView scrollView) {
        if (scrollToNextEvent) {
            try {
                final int index = tableModel.getNextEventColIndex(Calendar.getInstance());
                final ViewGroup layout = (ViewGroup) scrollView.findViewById(R.id.scrollLayout);
                if ((index > 0) && (layout.getChildCount() > 0)) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(layout.getChildAt(0).getWidth() * index, 0);
                        }
                    });
                }
            } catch (Exception ex) {

            }
        }
        scrollToNextEvent = false;
    }

    @Override
    public void updateFragment() {
        dateChanged();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void dateSelected(int month, int year) {
        // Setting the day to 1 before changing month and year stops a day such as 31 from spilling
        // into the next month; the old day is then clamped, so 31 chosen for February becomes 28
        // or 29.
        final int day = date.get(Calendar.DAY_OF_MONTH);
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.YEAR, year);
        date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
        dateChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        UtilsUI.inflateMenu(getContext(), menu, inflater, R.menu.menu_schedule);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Both popups get a callback that rebuilds the table once the member filter or the
        // schedule settings change.
        if (id == R.id.menu_schedule_member_filter) {
            PopUpFactory.scheduleMemberChooserSettings(getContext(), new Runnable() {
                @Override
                public void run() {
                    refreshTableModel();
                }
            });
        }
        if (id == R.id.menu_schedule_settings) {
            PopUpFactory.scheduleSettings(getContext(), ScheduleSettings.getInstance(getContext()), new Runnable() {
                @Override
                public void run() {
                    refreshTableModel();
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

}
