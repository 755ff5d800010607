package kd.imc.rim.common.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Dates: formatting, parsing and day arithmetic in the default time zone.
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    private static final Pattern YYYYMM = Pattern.compile("\\d{4}(0[1-9]|1[0-2])");

    /** yyyy-MM-dd; null for a null date. */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    /** null for a null date. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Parses yyyy-MM-dd, see {@link #stringToDate(String, String)}. */
    public static Date stringToDate(String text) {
        return stringToDate(text, YYYY_MM_DD);
    }

    /**
     * Parses the whole text with the pattern (not leniently); an empty text gives null, a text that does not fit
     * throws IllegalArgumentException with a message saying so.
     */
    public static Date stringToDate(String text, String pattern) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        String s = text.trim();
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(s, position);
        if (date == null || position.getIndex() != s.length()) {
            throw new IllegalArgumentException(String.format("日期[%s]格式错误,正确格式为:%s", text, pattern));
        }
        return date;
    }

    public static Date addDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** 00:00:00.000 of the date's day. */
    public static Date getDayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The calendar days from earlier's day to later's day (negative when later is before earlier). */
    public static long daysBetween(Date later, Date earlier) {
        ZoneId zone = ZoneId.systemDefault();
        return ChronoUnit.DAYS.between(earlier.toInstant().atZone(zone).toLocalDate(),
                later.toInstant().atZone(zone).toLocalDate());
    }

    /** The last day of the date's month, at the date's time of day. */
    public static Date getLastDateOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** True for a tax period yyyyMM (month 01..12). */
    public static boolean matchyyyyMM(String text) {
        return text != null && YYYYMM.matcher(text).matches();
    }

    /** True when both dates fall in the same month of the same year; false when one is null. */
    public static boolean isMonth(Date start, Date end) {
        if (start == null || end == null) {
            return false;
        }
        return format(start, "yyyyMM").equals(format(end, "yyyyMM"));
    }

    /**
     * A date text of the channels made standard: its digits yyyyMMdd give yyyy-MM-dd, yyyyMMddHHmmss give
     * yyyy-MM-dd HH:mm:ss ("2023-01-05", "20230105" and "2023/01/05" all give "2023-01-05"); an empty text, or
     * one with another number of digits, is given back as it is.
     */
    public static String getStandardDate(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }
        String digits = text.replaceAll("\\D", "");
        if (digits.length() == 8) {
            return digits.substring(0, 4) + "-" + digits.substring(4, 6) + "-" + digits.substring(6, 8);
        }
        if (digits.length() == 14) {
            return digits.substring(0, 4) + "-" + digits.substring(4, 6) + "-" + digits.substring(6, 8) + " "
                    + digits.substring(8, 10) + ":" + digits.substring(10, 12) + ":" + digits.substring(12, 14);
        }
        return text;
    }

    /**
     * Cuts the days from start to end (both included) into consecutive pieces of at most days days (at least 1):
     * piece start → piece end, in order. Empty when end is before start.
     */
    public static Map<Date, Date> cutTimeRange(Date start, Date end, int days) {
        Map<Date, Date> pieces = new LinkedHashMap<>();
        int size = Math.max(days, 1);
        Date pieceStart = getDayStart(start);
        Date last = getDayStart(end);
        while (!pieceStart.after(last)) {
            Date pieceEnd = addDay(pieceStart, size - 1);
            if (pieceEnd.after(last)) {
                pieceEnd = last;
            }
            pieces.put(pieceStart, pieceEnd);
            pieceStart = addDay(pieceEnd, 1);
        }
        return pieces;
    }
}
