/*
 * Formats a date with a pattern, building a new SimpleDateFormat per call since instances are not
 * thread-safe.
 */
package kd.imc.rim.file.utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
