/*
 * Stand-in for the platform's read-only query helper (kd.bos.servicehelper.QueryServiceHelper), over StandInStore.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Queries give flat rows: the selectors "a, b.c AS d, e" make rows with the keys a, d and e; a selector without
 * alias is keyed by its path ("b.c"). A reference reached as a value gives its id. When selectors go into an entry
 * ("entry.f"), each entry row makes one flat row (a head without entry rows makes one, with null entry values), and
 * the filters are applied to each head-and-entry-row pair. Null filters are skipped.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<Selector> selectors = Selector.parse(selectFields);
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (DynamicObject head : StandInStore.find(entity, null)) {
            String entry = entryOf(head, selectors);
            for (DynamicObject row : expand(head, entry)) {
                if (!QFilter.testAll(row, filters)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(type);
                for (Selector s : selectors) {
                    Object v = row.get(s.path);
                    if (v == null && s.path.startsWith(entry + ".")) {
                        List<Object> all = row.getAll(s.path);
                        v = all.isEmpty() ? null : all.get(0);
                    }
                    flat.set(s.key, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                out.add(flat);
            }
        }
        return out;
    }

    /** The first flat row of the query, or null when no row matches. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !StandInStore.find(entity, filters).isEmpty();
    }

    /**
     * The ids of the matching rows: ordered by orderBy ("field [asc|desc], ...", null keeps store order), at most
     * top of them when top is positive.
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = StandInStore.find(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy));
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (top > 0 && ids.size() >= top) {
                break;
            }
            ids.add(row.getPkValue());
        }
        return ids;
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.get(field), b.get(field));
            if (desc) {
                c = c.reversed();
            }
            result = result == null ? c : result.thenComparing(c);
        }
        return result == null ? (a, b) -> 0 : result;
    }

    /** The entry the selectors go into (the first one found), or null. */
    private static String entryOf(DynamicObject head, List<Selector> selectors) {
        for (Selector s : selectors) {
            int dot = s.path.indexOf('.');
            if (dot > 0 && head.get(s.path.substring(0, dot)) instanceof DynamicObjectCollection) {
                return s.path.substring(0, dot);
            }
        }
        return null;
    }

    /** The head alone, or one copy of the head per entry row with only that row in its entry. */
    private static List<DynamicObject> expand(DynamicObject head, String entry) {
        List<DynamicObject> out = new ArrayList<>();
        DynamicObjectCollection rows = entry == null ? null : head.getDynamicObjectCollection(entry);
        if (rows == null || rows.isEmpty()) {
            out.add(head);
            return out;
        }
        for (DynamicObject entryRow : rows) {
            DynamicObject one = head.copy();
            DynamicObjectCollection only = new DynamicObjectCollection();
            only.add(entryRow);
            one.set(entry, only);
            out.add(one);
        }
        return out;
    }

    private static final class Selector {
        final String path;
        final String key;

        Selector(String path, String key) {
            this.path = path;
            this.key = key;
        }

        static List<Selector> parse(String selectFields) {
            List<Selector> out = new ArrayList<>();
            if (selectFields == null) {
                return out;
            }
            for (String part : selectFields.split(",")) {
                String p = part.trim();
                if (p.isEmpty()) {
                    continue;
                }
                String[] words = p.split("\\s+");
                if (words.length >= 3 && "as".equals(words[words.length - 2].toLowerCase(Locale.ROOT))) {
                    out.add(new Selector(words[0], words[words.length - 1]));
                } else if (words.length == 2) {
                    out.add(new Selector(words[0], words[1]));
                } else {
                    out.add(new Selector(words[0], words[0]));
                }
            }
            return out;
        }
    }
}
