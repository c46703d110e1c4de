/*
 * Shows a dialog with month and year spinners, preset from a Calendar, and reports the chosen pair
 * to a listener when OK is pressed. The month is reported as a zero-based index, as in
 * Calendar.MONTH. The year is the spinner position plus 2000, so only 2000 through 2100 can be
 * chosen.
 */
package com.prirotia.holyrics.util.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.modelinterface.SpinnerAdapterDefault;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class PopupMonthAndYearChooser {

    public static void monthAndYearChooser(Context context, Calendar calendar, MonthAndYearChooserListener listener) {
        View dialogLayout = View.inflate(context, R.layout.month_chooser, null);

        Spinner month = dialogLayout.findViewById(R.id.spinnerMonth);
        // getMonths can return a thirteenth entry, so the names are cut to the calendar's month
        // count. For a Gregorian calendar the maximum month is 11, which keeps 12 names.
        String[] monthStr = Arrays.copyOf(new DateFormatSymbols().getMonths(), calendar.getActualMaximum(Calendar.MONTH) + 1);
        month.setAdapter(new SpinnerAdapterDefault(context, monthStr));
        month.setSelection(calendar.get(Calendar.MONTH));

        Spinner year = dialogLayout.findViewById(R.id.spinnerYear);
        List<String> years = new ArrayList<>();
        for (int i = 2000; i <= 2100; i++) {
            years.add(Integer.toString(i));
        }
        year.setAdapter(new SpinnerAdapterDefault(context, years));
        // The position is the year minus 2000, so 2024 selects index 24.
        year.setSelection(calendar.get(Calendar.YEAR) - 2000);

        DialogInterface.OnClickListener clickListenerFinal = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel shares this listener but is filtered out here, so only OK reaches the
                // listener.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.dateSelected(month.getSelectedItemPosition(), year.getSelectedItemPosition() + 2000);
                }
            }
        };
        new AlertDialog.Builder(context)
                .setView(dialogLayout)
                .setNegativeButton(R.string.word_cancel, clickListenerFinal)
                .setPositiveButton(R.string.word_ok, clickListenerFinal)
                .show();
    }

    /**
     * Receives the zero-based month and the four-digit year.
     */
    public interface MonthAndYearChooserListener {

        void dateSelected(int month, int year);
    }

}
