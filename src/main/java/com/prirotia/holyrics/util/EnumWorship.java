/*
 * Groups two enums used for worship recurrence, one for the week of the month and one for the day
 * of the week. Each constant carries a localized label that toString returns.
 */
package com.prirotia.holyrics.util;

import com.prirotia.holyrics.R;

public class EnumWorship {

    public enum EnumWorshipWeeks {
        ALL(R.string.word_all),
        FIRST(R.string.word_first),
        SECOND(R.string.word_second),
        THIRD(R.string.word_third),
        FOURTH(R.string.word_fourth),
        LAST(R.string.word_last);

        public final String name;

        private EnumWorshipWeeks(int idString) {
            // The label is resolved once, when the enum class initializes, through App.getString
            // with the string resource and the constant's name.
            this.name = App.getString(idString, name());
        }

        @Override
        public String toString() {
            // Returning the localized label means string concatenation, and any UI that renders
            // constants through toString, shows it instead of ALL or FIRST.
            return name;
        }

        /**
         *
         * @return true if this is ALL
         */
        public boolean isAll() {
            return this == ALL;
        }

        /**
         *
         * @return true if this is FIRST
         */
        public boolean isFirst() {
            return this == FIRST;
        }

        /**
         *
         * @return true if this is SECOND
         */
        public boolean isSecond() {
            return this == SECOND;
        }

        /**
         *
         * @return true if this is THIRD
         */
        public boolean isThird() {
            return this == THIRD;
        }

        /**
         *
         * @return true if this is FOURTH
         */
        public boolean isFourth() {
            return this == FOURTH;
        }

        /**
         *
         * @return true if this is LAST
         */
        public boolean isLast() {
            return this == LAST;
        }

    }

    public enum EnumWorshipDays {
        /**
         * Day numbers 1 to 7, from SUN to SAT, follow the DAY_OF_WEEK values of
         * java.util.Calendar, where SUNDAY is 1 and SATURDAY is 7.
         */
        SUN(R.string.word_sunday, 1), MON(R.string.word_monday, 2), TUE(R.string.word_tuesday, 3), WED(R.string.word_wednesday, 4), THU(R.string.word_thursday, 5), FRI(R.string.word_friday, 6), SAT(R.string.word_saturday, 7);

        public final String name;
        public final int day;
        public final String nameEN;

        private EnumWorshipDays(int idString, int day) {
            this.name = App.getString(idString, name());
            this.day = day;
            // nameEN is looked up by day in an eight-slot array whose slot 0 is filler, because
            // day starts at 1; WED, day 4, gets WEDNESDAY.
            this.nameEN = new String[]{"", "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"}[day];
        }

        @Override
        public String toString() {
            return name;
        }

    }

}
