/*
 * Stand-in for the platform's string helpers (kd.bos.dataentity.utils.StringUtils): null-safe tests and joins.
 */
package kd.bos.dataentity.utils;

import java.util.Collection;

public class StringUtils {
    public static final String EMPTY = "";

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** Blank when null or when its text (toString) is blank. */
    public static boolean isBlank(Object o) {
        return o == null || isBlank(o.toString());
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String trimToEmpty(String s) {
        return s == null ? EMPTY : s.trim();
    }

    /** The texts of the items joined by the separator; a null item gives "". */
    public static String join(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0 && separator != null) {
                b.append(separator);
            }
            if (items[i] != null) {
                b.append(items[i]);
            }
        }
        return b.toString();
    }

    public static String join(Collection<?> items, String separator) {
        return items == null ? null : join(items.toArray(), separator);
    }
}
