package com.prirotia.holyrics.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateUtils {

    /**
     * SimpleDateFormat keeps state. These shared instances must not be used from several threads
     * at once.
     */
    public static final SimpleDateFormat SDF_HH_MM = new SimpleDateFormat("HH:mm", Locale.US);
    public static final SimpleDateFormat SDF_HH_MM_SS = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * Locale.US keeps ASCII digits whatever the device locale is.
     */
    public static final SimpleDateFormat SDF_YYMD_KEY = new SimpleDateFormat("yyyyMMdd", Locale.US);
    
    /**
     * These follow the default locale at the time the class loads.
     */
    public static final DateFormat SDF_D_S = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
    public static final DateFormat SDF_D_M = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
    public static final DateFormat SDF_T_S = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Indica se o ano, mes e dia do calendar1 é o mesmo calendar2
     *
     * @param c1 Calendar
     * @param c2 Calendar
     * @return true se o ano, mes e dia do calendar1 é o mesmo calendar2, caso
     * contrário false
     */
    public static boolean equalDays(Calendar c1, Calendar c2) {
        // Fields are read in each calendar's own time zone.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Indica se o ano, mês e dia do calendar são iguais ao da data atual
     *
     * @param c Calendar
     * @return true se o calendar é equivalente ao dia atual, caso contrário
     * false
     */
    public static boolean isToday(Calendar c) {
        return equalDays(c, Calendar.getInstance());
    }

    /**
     * Indica se o ano, mês e dia da data date são iguais ao da data atual
     *
     * @param date data
     * @return true se a data date é equivalente ao dia atual, caso contrário
     * false
     */
    public static boolean isToday(Date date) {
        Calendar from = Calendar.getInstance();
        from.setTime(date);
        return equalDays(from, Calendar.getInstance());
    }

    /**
     * Bounds are inclusive and input order is kept. Null or empty data gives an empty list.
     */
    public static List<Calendar> getOnlyBetween(List<Calendar> data, Calendar from, Calendar to) {
        List<Calendar> result = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            for (Calendar d : data) {
                if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0) {
                    result.add(d);
                }
            }
        }
        return result;
    }

    /**
     * Garante que a data seja em milissegundos, convertendo de segundos caso seja
     * menor que 20000000000L
     *
     * @param timestamp Data
     * @return data em milissegundos
     */
    public static long safeTimestamp(long timestamp) {
        // As seconds, the threshold lies centuries ahead. As milliseconds, it falls within the
        // first year after the epoch. For example, 1700000000 becomes 1700000000000.
        return timestamp < 20000000000L ? timestamp * 1000 : timestamp;
    }

    /**
     * Garante que a data seja em segundos, convertendo de milissegundos caso seja
     * maior que 20000000000L
     *
     * @param timestamp Data
     * @return data em segundos
     */
    public static long safeTimestampToPHP(long timestamp) {
        // A value exactly equal to the threshold counts as milliseconds in safeTimestamp but as
        // seconds here.
        return timestamp > 20000000000L ? timestamp / 1000 : timestamp;
    }

    public static Calendar toCalendar(Date date) {
        Calendar newDate = Calendar.getInstance();
        newDate.setTime(date);
        return newDate;
    }

    public static boolean contains(List<Date> data, long value) {
        if (data == null || data.isEmpty()) {
            return false;
        }
        for (int i = 0; i < data.size(); i++) {
            Date d = data.get(i);
            // Only an exact millisecond match counts.
            if (d.getTime() == value) {
                return true;
            }
        }
        return false;
    }
}
