/*
 * Formats, parses and moves Date values. It also splits day ranges and finds month boundaries. All
 * calendar work uses the default time zone through Calendar. Most helpers build on trunc, which
 * sets the time to midnight, so day counts and range splits work on whole days.
 */
package kd.imc.rim.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 日期工具类
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new formatter is made per call because SimpleDateFormat is not thread-safe, and a
        // shared one would corrupt results under concurrent use.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式解析日期，空串或格式不符时返回null
     */
    public static Date stringToDate(String str, String pattern) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Strict parsing makes invalid values, such as month 13, return null instead of rolling
        // over into a later date.
        sdf.setLenient(false);
        try {
            return sdf.parse(str.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addHour(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * 比较两个日期，null最小
     */
    public static int compare(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // Null sorts before any date, and two nulls are equal.
            return date1 == date2 ? 0 : (date1 == null ? -1 : 1);
        }
        return date1.compareTo(date2);
    }

    /**
     * 两个日期相差的天数(按日计)
     */
    public static long daysBetween(Date endDate, Date startDate) {
        // Both dates are cut to midnight first, so times of day do not count. A morning on day 3
        // against a late evening on day 1 gives 2. The result is negative when endDate is earlier.
        return (trunc(endDate).getTime() - trunc(startDate).getTime()) / DAY_MILLIS;
    }

    /**
     * 将日期区间拆分为num个相连不重叠的区间，key为开始日期，value为结束日期
     */
    public static Map<Date, Date> cutTimeRange(Date startDate, Date endDate, int num) {
        Map<Date, Date> ranges = new LinkedHashMap<>();
        Date start = trunc(startDate);
        Date end = trunc(endDate);
        // The count includes both ends, so a single day counts as 1.
        long days = daysBetween(end, start) + 1;
        if (num <= 1 || days <= 1) {
            ranges.put(start, end);
            return ranges;
        }
        // The piece length is the day count divided by num, rounded up. For 10 days and num 3,
        // step is 4, giving pieces of 4, 4 and 2 days.
        long step = days % num == 0 ? days / num : days / num + 1;
        while (start.compareTo(end) <= 0) {
            Date pieceEnd = addDay(start, (int) step - 1);
            if (pieceEnd.after(end)) {
                pieceEnd = end;
            }
            ranges.put(start, pieceEnd);
            // The next piece starts the day after the previous one ends, so pieces touch but never
            // overlap.
            start = addDay(pieceEnd, 1);
        }
        return ranges;
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trunc(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 当月最后一天 23:59:59
     */
    public static Date getLastDateOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getLastDateOfMonthZero(date));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // Milliseconds are set to 999 so the value is the last instant of the month and can be
        // used as an inclusive upper bound.
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * 当月最后一天零点
     */
    public static Date getLastDateOfMonthZero(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trunc(date));
        // getActualMaximum gives the real length of that month, 28 to 31 days.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /**
     * 是否为零点零分零秒
     */
    public static boolean isTimeZero(Date date) {
        // A null date is never treated as midnight.
        return date != null && date.getTime() == trunc(date).getTime();
    }

    /**
     * 去掉时分秒
     */
    public static Date trunc(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
