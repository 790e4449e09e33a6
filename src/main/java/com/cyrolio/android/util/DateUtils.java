/*
 * Each snap clears the time of day with snapToDay, then sets or subtracts day fields on the given
 * Calendar itself.
 */
package com.cyrolio.android.util;

import java.util.Calendar;

/**
 * Moves a calendar in place to the start of its day, week, month or year.
 */
public class DateUtils {

    private DateUtils() {
        throw new RuntimeException();
    }

    public static void snapToDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Goes back to the calendar's own first day of the week, e.g. from a Sunday to the Monday
     * before it when the week starts on Monday.
     */
    public static void snapToWeek(Calendar cal) {
        snapToDay(cal);
        // Sunday (1) with Monday (2) first gives (1 - 2 + 7) % 7 = 6 days back; the + 7 keeps the
        // operand positive, since % keeps the dividend's sign in Java.
        int daysSinceWeekStart = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
        cal.add(Calendar.DAY_OF_MONTH, -daysSinceWeekStart);
    }

    public static void snapToMonth(Calendar cal) {
        snapToDay(cal);
        cal.set(Calendar.DAY_OF_MONTH, 1);
    }

    public static void snapToYear(Calendar cal) {
        snapToDay(cal);
        cal.set(Calendar.DAY_OF_YEAR, 1);
    }
}
