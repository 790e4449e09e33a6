package com.cyrolio.android.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

public class DateUtilsTest {

    private static Calendar at(int year, int month, int day) {
        Calendar cal = Calendar.getInstance(Locale.GERMANY);
        cal.clear();
        cal.set(year, month, day, 17, 45, 12);
        return cal;
    }

    @Test
    public void snapsToTheStartOfDayWeekMonthAndYear() {
        Calendar sunday = at(2027, Calendar.JANUARY, 3);
        DateUtils.snapToWeek(sunday);
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 28).getTime(), sunday.getTime());

        Calendar monday = at(2026, Calendar.DECEMBER, 14);
        DateUtils.snapToWeek(monday);
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 14).getTime(), monday.getTime());

        Calendar month = at(2026, Calendar.DECEMBER, 15);
        DateUtils.snapToMonth(month);
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 1).getTime(), month.getTime());

        Calendar year = at(2026, Calendar.DECEMBER, 15);
        DateUtils.snapToYear(year);
        assertEquals(new GregorianCalendar(2026, Calendar.JANUARY, 1).getTime(), year.getTime());
    }
}
