/*
 * Offers a fixed set of look-back ranges as spinner items, from the last 15 days up to everything.
 * Each enum constant holds a localized label and year, month and day offsets, and getStart applies
 * those offsets to the current time to give the start of the range. Adapter positions map directly
 * onto the enum declaration order, so reordering the constants reorders the spinner.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.App;

import java.util.Calendar;

public class SpinnerLastXDays extends BaseAdapter {

    public enum EnumLastXDays {

        LAST_15_DAYS(R.string.msg_last_15_days, 0, 0, -15),
        LAST_30_DAYS(R.string.msg_last_30_days, 0, 0, -30),
        LAST_45_DAYS(R.string.msg_last_45_days, 0, 0, -45),
        LAST_60_DAYS(R.string.msg_last_60_days, 0, 0, -60),
        LAST_3_MONTHS(R.string.msg_last_3_months, 0, -3, 0),
        LAST_6_MONTHS(R.string.msg_last_6_months, 0, -6, 0),
        LAST_9_MONTHS(R.string.msg_last_9_months, 0, -9, 0),
        LAST_12_MONTHS(R.string.msg_last_12_months, 0, -12, 0),
        LAST_2_YEARS(R.string.msg_last_2_years, -2, 0, 0),
        LAST_3_YEARS(R.string.msg_last_3_years, -3, 0, 0),
        /**
         * ALL goes back 99 years instead of using an open range, so callers still receive a
         * concrete start date.
         */
        ALL(R.string.word_everything, -99, 0, 0);

        public final String name;
        public final int year;
        public final int month;
        public final int date;

        EnumLastXDays(int name, int year, int month, int date) {
            // The label is read through App.getString with the resource id and the constant's own
            // name when the enum class is initialized.
            this.name = App.getString(name, this.name());
            this.year = year;
            this.month = month;
            this.date = date;
        }

        @Override
        public String toString() {
            return name;
        }

        public Calendar getStart() {
            // Offsets are applied to now in year, month, day order, and Calendar clamps the day,
            // so LAST_3_MONTHS taken on May 31 lands on the last day of February.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR, year);
            c.add(Calendar.MONTH, month);
            c.add(Calendar.DATE, date);
            return c;
        }

    }

    private final LayoutInflater inflater;

    public SpinnerLastXDays(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return EnumLastXDays.values().length;
    }

    @Override
    public EnumLastXDays getItem(int position) {
        return EnumLastXDays.values()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item_list_last_x_days, null);
        }
        ((TextView) convertView.findViewById(R.id.textView)).setText(EnumLastXDays.values()[position].toString());
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item_list_last_x_days, null);
        }
        ((TextView) convertView.findViewById(R.id.textView)).setTextColor(Color.parseColor("#212121"));
        // BaseAdapter passes this view on to getView, which sets the label after this color.
        return super.getDropDownView(position, convertView, parent);
    }

}
