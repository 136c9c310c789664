/*
 * Formats, parses and shifts java.util.Date values with SimpleDateFormat and Calendar in the
 * default time zone. Both parse paths turn a null or blank input into null and an unparseable one
 * into KDBizException. The day helpers build on getDayStart, which zeroes the time part, so trunc,
 * getFirstDateOfMonth and timeDifferenceDay all work on midnights.
 */
package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * 日期工具
 */
public class DateUtils {

    private static final String DATE = "yyyy-MM-dd";

    /** 可识别的日期格式（按数字与分隔符的位置识别） */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyyMMddHHmmss",
        "yyyyMMdd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private DateUtils() {
    }

    public static String format(Date date) {
        return format(date, DATE);
    }

    public static String format(Date date, String pattern) {
        // A null date yields an empty string rather than an exception, and a new SimpleDateFormat
        // per call means no formatter instance is shared between threads.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按指定格式解析日期，空串返回null
     */
    public static Date stringToDate(String str, String pattern) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        try {
            // The input is trimmed before parsing, and a ParseException is rethrown as
            // KDBizException quoting the original string.
            return new SimpleDateFormat(pattern).parse(str.trim());
        } catch (ParseException e) {
            throw new KDBizException(String.format("日期格式错误：%s", str));
        }
    }

    /**
     * 按字符串的形式识别格式解析日期
     */
    public static Date stringToDate(String str) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        String s = str.trim();
        for (String pattern : PATTERNS) {
            // Each letter of a pattern becomes \d, so the pattern acts as a shape test: an 8-digit
            // string matches only yyyyMMdd and a 14-digit one only yyyyMMddHHmmss, while
            // separators must sit exactly where the pattern has them.
            if (s.matches(pattern.replaceAll("[a-zA-Z]", "\\\\d"))) {
                return stringToDate(s, pattern);
            }
        }
        throw new KDBizException(String.format("日期格式错误：%s", str));
    }

    /**
     * 处理接口返回的日期字符串（yyyy-MM-dd HH:mm:ss、yyyyMMddHHmmss、yyyy-MM-dd 等）
     */
    public static Date handleDate(String str) {
        return stringToDate(str);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries into larger fields, so adding one month to the 31st lands on the
        // last day of a 30-day month.
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addMinute(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addHour(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /**
     * 当天零点
     */
    public static Date getDayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 截去时分秒
     */
    public static Date trunc(Date date) {
        return getDayStart(date);
    }

    /**
     * 当月第一天
     */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Starting from the day start keeps the result at midnight once the day is set to 1.
        calendar.setTime(getDayStart(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static int compare(Date a, Date b) {
        return a.compareTo(b);
    }

    /**
     * 两个日期相差的天数（按自然日，end - start）
     */
    public static int timeDifferenceDay(Date start, Date end) {
        long diff = getDayStart(end).getTime() - getDayStart(start).getTime();
        // Both ends are midnights, so the difference is whole days except across a daylight-saving
        // change; rounding turns a 23- or 25-hour gap into 1 day, and an end before start gives a
        // negative count.
        return (int) Math.round(diff / (24D * 60 * 60 * 1000));
    }
}
