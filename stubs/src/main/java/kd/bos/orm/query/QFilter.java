/*
 * Stand-in for the platform's query filter (kd.bos.orm.query.QFilter): a condition "field op value", joined with
 * further filters by and/or, that the in-memory store evaluates against each row.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Operators: = != <> > >= < <= in, not in, like, not like, is null, is not null (case-insensitive).
 * The field may be a dotted path through references ("org.id") or entries ("entry.bill_number"); the condition holds
 * when any value the path reaches satisfies it. Comparison is loose: numbers, numeric strings, chars, booleans
 * ("1"/"true") and references (by their id) compare by value, dates with dates or date strings. Joined filters are
 * applied left to right: a.and(b).or(c) is (a and b) or c.
 */
public class QFilter implements Serializable {
    /**
     * Keeps one condition plus a list of [and/or, filter] pairs; test checks the condition against
     * every value the row's path yields, then folds each joined filter into the result in order,
     * and testAll needs every non-null filter to pass. The operator is normalised when built
     * (trimmed, lower-cased, inner spaces collapsed), so "NOT  IN" becomes "not in".
     */
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the row satisfies this filter and the filters joined to it. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** Whether the row satisfies all the non-null filters. */
    public static boolean testAll(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A path that reaches no value is tested once as null, so "is null" and "!=" 5 both hold for a
     * row without the field.
     */
    private boolean testSelf(DynamicObject row) {
        List<Object> found = row.getAll(property);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object v : found) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return looseEquals(v, value);
            case "!=":
            case "<>":
                return !looseEquals(v, value);
            case ">":
                return compare(v, value) > 0;
            case ">=":
                // compare sorts null first, so without this check a missing value would pass ">="
                // null, and "<" or "<=" any value.
                return compare(v, value) >= 0 && v != null;
            case "<":
                return compare(v, value) < 0 && v != null;
            case "<=":
                return compare(v, value) <= 0 && v != null;
            case "in":
                return inValues(v);
            case "not in":
                return !inValues(v);
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            default:
                throw new UnsupportedOperationException("QFilter stand-in: operator not supported: " + cp);
        }
    }

    private boolean inValues(Object v) {
        for (Object candidate : asList(value)) {
            if (looseEquals(v, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static List<?> asList(Object values) {
        if (values == null) {
            return new ArrayList<>();
        }
        if (values instanceof Collection) {
            return new ArrayList<>((Collection<?>) values);
        }
        if (values instanceof Object[]) {
            return Arrays.asList((Object[]) values);
        }
        if (values.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(values); i++) {
                out.add(java.lang.reflect.Array.get(values, i));
            }
            return out;
        }
        return Arrays.asList(values);
    }

    /**
     * For example, "A_%" becomes A, any one char, then any run; the pattern must match the whole
     * text, and a reference matches by its id.
     */
    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text(v)).matches();
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? "" : pk.toString();
        }
        return v.toString();
    }

    static boolean looseEquals(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        if (a instanceof DynamicObject) {
            return looseEquals(((DynamicObject) a).getPkValue(), b);
        }
        if (b instanceof DynamicObject) {
            return looseEquals(a, ((DynamicObject) b).getPkValue());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            return da != null && db != null && da.getTime() == db.getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = DynamicObject.toBigDecimal(a);
            BigDecimal nb = DynamicObject.toBigDecimal(b);
            if (na != null && nb != null) {
                return na.compareTo(nb) == 0;
            }
        }
        return a.toString().equals(b.toString());
    }

    /** Orders two values loosely, as the comparison operators do; a null sorts first. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        BigDecimal na = DynamicObject.toBigDecimal(a);
        BigDecimal nb = DynamicObject.toBigDecimal(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return text(a).compareTo(text(b));
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return s.append(')').toString();
    }
}
