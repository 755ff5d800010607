/*
 * Stand-in for the platform's data entity (kd.bos.dataentity.entity.DynamicObject): a map from field name to value.
 * A reference field holds a DynamicObject, an entry field a DynamicObjectCollection, the primary key is "id".
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Reading a missing (or null) value gives the type's empty value: "" for getString, 0 for getLong/getInt,
 * BigDecimal.ZERO, false, null for getDate/getDynamicObject and a new, kept, empty collection for
 * getDynamicObjectCollection. get accepts a dotted path ("org.id"): the exact key is tried first, then each step
 * goes through a reference; a step on a scalar reference value (an id set in place of an object) named "id" gives
 * that value. Values are converted loosely (a String "12" reads as 12L, a "yyyy-MM-dd[ HH:mm:ss]" String as a Date).
 */
public class DynamicObject {
    private static final String PK = "id";

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this((DynamicObjectType) null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get(PK);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** The fields and values as stored (live view, in insertion order). */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        Object head = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head != null && !(head instanceof DynamicObjectCollection) && PK.equals(rest)) {
            return head;
        }
        return null;
    }

    /** All values a dotted path reaches, going through references and through every row of an entry collection. */
    public List<Object> getAll(String path) {
        List<Object> out = new ArrayList<>();
        collect(this, path, out);
        return out;
    }

    private static void collect(DynamicObject obj, String path, List<Object> out) {
        if (obj.values.containsKey(path) || path.indexOf('.') < 0) {
            out.add(obj.values.get(path));
            return;
        }
        int dot = path.indexOf('.');
        Object head = obj.values.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                collect(row, rest, out);
            }
        } else if (head instanceof DynamicObject) {
            collect((DynamicObject) head, rest, out);
        } else if (head != null && PK.equals(rest)) {
            out.add(head);
        } else {
            out.add(null);
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? "" : pk.toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        BigDecimal d = toBigDecimal(get(name));
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String name) {
        BigDecimal d = toBigDecimal(get(name));
        return d == null ? 0 : d.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = toBigDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    /** The reference held by the field; an id set in its place gives a new object holding only that id. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v == null || v instanceof DynamicObjectCollection || "".equals(v) || isZero(v)) {
            return null;
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType(name));
        ref.set(PK, v);
        return ref;
    }

    /** The entry rows of the field; when the field has none, an empty collection is created and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (name.indexOf('.') < 0 || values.containsKey(name)) {
            values.put(name, rows);
        }
        return rows;
    }

    /** A deep copy: references and entry rows are copied too (Dates and other values are shared). */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            c.values.put(e.getKey(), copyValue(e.getValue()));
        }
        return c;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(row == null ? null : row.copy());
            }
            return rows;
        }
        return v;
    }

    private static boolean isZero(Object v) {
        return v instanceof Number && ((Number) v).doubleValue() == 0d;
    }

    // ---- loose conversions, shared with the query stand-in ----

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0d;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyyMMddHHmmss", "yyyyMMdd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String p : DATE_PATTERNS) {
            if (s.length() != p.replace("'", "").length()) {
                continue;
            }
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            try {
                return f.parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
