/*
 * Formats dates and timestamps as text and reads a date's weekday. Every formatting call goes
 * through parseDateToStr, which builds a new SimpleDateFormat in the device's default locale on
 * each call, so no formatter is shared between threads.
 */
package mykj.ks380.com.Tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String parseDateToStr(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * isSecond: time is in seconds rather than milliseconds.
     */
    public static String getDateToString(long time, String format, boolean isSecond) {
        if (isSecond) {
            // A second count becomes milliseconds before it reaches Date, for example 90 becomes
            // 90000.
            time = time * 1000;
        }
        return parseDateToStr(new Date(time), format);
    }

    /**
     * Day of the week as Calendar gives it: 1 Sunday .. 7 Saturday.
     */
    public static int getDayWeekOfDate2(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }
}
