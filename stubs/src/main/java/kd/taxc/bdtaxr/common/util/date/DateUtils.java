// Stand-in for the base tax module's date helpers ("util" package): plain calendar arithmetic.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date getFirstDateOfYear(Date date) {
        return day(date, 0, 1, 0);
    }

    public static Date getLastDateOfYear(Date date) {
        return addDay(day(date, 0, 1, 12), -1);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return day(date, getMonthOfDate(date) - 1 - (getMonthOfDate(date) - 1) % 3, 1, 0);
    }

    public static Date getLastDateOfSeason(Date date) {
        return addDay(addMonth(getFirstDateOfSeason(date), 3), -1);
    }

    public static Date getFirstDateOfMonth(Date date) {
        return day(date, getMonthOfDate(date) - 1, 1, 0);
    }

    public static Date getLastDateOfMonth(Date date) {
        return addDay(addMonth(getFirstDateOfMonth(date), 1), -1);
    }

    /** "yyyy-MM-dd"; null or blank gives null. */
    public static Date stringToDate(String text) {
        return parse(text, "yyyy-MM-dd");
    }

    /** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null or blank gives null. */
    public static Date stringToDate2(String text) {
        return text != null && text.trim().length() > 10 ? parse(text, "yyyy-MM-dd HH:mm:ss") : parse(text, "yyyy-MM-dd");
    }

    /** The month, 1 to 12. */
    public static int getMonthOfDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH) + 1;
    }

    /** True when start to end is exactly one calendar month, season, half year or year, as taxLimit says. */
    public static boolean validDateRange(String taxLimit, Date start, Date end) {
        if (start == null || end == null) {
            return false;
        }
        int months;
        if ("month".equals(taxLimit)) {
            months = 1;
        } else if ("season".equals(taxLimit)) {
            months = 3;
        } else if ("halfyear".equals(taxLimit)) {
            months = 6;
        } else if ("year".equals(taxLimit)) {
            months = 12;
        } else {
            return false;
        }
        Date first = day(start, getMonthOfDate(start) - 1 - (getMonthOfDate(start) - 1) % months, 1, 0);
        return format(first).equals(format(start)) && format(addDay(addMonth(first, months), -1)).equals(format(end));
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /** The given month (0-based) and day of the date's year, at midnight, plus some months. */
    private static Date day(Date date, int month, int dayOfMonth, int plusMonths) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        calendar.add(Calendar.MONTH, plusMonths);
        return calendar.getTime();
    }

    private static Date parse(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
