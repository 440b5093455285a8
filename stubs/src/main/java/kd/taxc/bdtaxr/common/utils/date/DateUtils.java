// Stand-in for the base tax module's date helpers ("utils" package); the same arithmetic as the "util" one.
package kd.taxc.bdtaxr.common.utils.date;

import java.util.Date;

public class DateUtils {

    public static String format(Date date, String pattern) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.format(date, pattern);
    }

    public static Date getFirstDateOfYear(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfYear(date);
    }

    public static Date stringToDate(String text) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate(text);
    }
}
