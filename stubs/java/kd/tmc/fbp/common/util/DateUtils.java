// Stand-in for the suite's base library: date helpers.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    /** The date, cut to the day when cutToDay; null stays null. */
    public static Date getDataFormat(Date date, boolean cutToDay) {
        if (date == null || !cutToDay) {
            return date;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** The date n days earlier (same time of day). */
    public static Date getLastDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return cal.getTime();
    }

    /** Parses with the pattern. */
    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (" + pattern + "): " + text, e);
        }
    }
}
