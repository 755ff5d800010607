/*
 * Stand-in for the platform's database: one in-memory table of DynamicObject rows per entity, used by
 * QueryServiceHelper, BusinessDataServiceHelper, SaveServiceHelper and DeleteServiceHelper. Host-facing.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * The store keeps its own deep copies: every row handed in (loaded or saved) is copied in, and every row handed out
 * (load, query, {@link #rows}, {@link #saved}) is a copy, so changes to a loaded object reach the store only when it
 * is saved. Ids are Long values from one counter (its first value is above every numeric id loaded so far); entry
 * rows get ids too, references keep what they hold.
 */
public final class StandInStore {
    private static final long FIRST_ID = 100001L;

    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, List<DynamicObject>> SAVED = new LinkedHashMap<>();
    private static long nextId = FIRST_ID;

    private StandInStore() {
    }

    /**
     * Adds rows to the entity's table (a row with the id of a stored row replaces it). Each JSON object becomes a
     * DynamicObject of the entity: a nested JSON object becomes a reference DynamicObject, an array of JSON objects an
     * entry DynamicObjectCollection, other values are kept as fastjson parsed them (an integer "id" becomes a Long).
     * A row or entry row without "id" is given one.
     */
    public static synchronized void load(String entity, JSONArray rows) {
        if (rows == null) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> loaded = new ArrayList<>();
        for (Object row : rows) {
            if (!(row instanceof JSONObject)) {
                throw new IllegalArgumentException("a row of " + entity + " is not a JSON object: " + row);
            }
            loaded.add(fromJson(type, (JSONObject) row));
        }
        for (DynamicObject obj : loaded) {
            reserveIds(obj);
        }
        for (DynamicObject obj : loaded) {
            assignIds(obj);
            put(entity, obj);
        }
    }

    /** Copies of the entity's stored rows, in store order (empty for an unknown entity). */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : table(entity)) {
            out.add(row.copy());
        }
        return out;
    }

    /** Copies of the rows SaveServiceHelper saved since the last clear, per entity, in the order they were saved. */
    public static synchronized Map<String, List<DynamicObject>> saved() {
        Map<String, List<DynamicObject>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> e : SAVED.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : e.getValue()) {
                rows.add(row.copy());
            }
            out.put(e.getKey(), rows);
        }
        return out;
    }

    /** Empties every table and the saved rows, and restarts the id counter. */
    public static synchronized void clear() {
        TABLES.clear();
        SAVED.clear();
        nextId = FIRST_ID;
    }

    // ---- used by the service helpers ----

    /** Copies of the stored rows of the entity that satisfy all the non-null filters, in store order. */
    static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : table(entity)) {
            if (QFilter.testAll(row, filters)) {
                out.add(row.copy());
            }
        }
        return out;
    }

    /** A copy of the stored row of the entity with that id, or null. */
    static synchronized DynamicObject findById(String entity, Object pk) {
        int i = indexOf(entity, pk);
        return i < 0 ? null : table(entity).get(i).copy();
    }

    /** Gives ids to the object and its entry rows where missing, and stores a copy of it (replacing by id). */
    public static synchronized void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        if (type == null || type.getName() == null) {
            throw new IllegalArgumentException("cannot save an object without entity type: " + obj);
        }
        reserveIds(obj);
        assignIds(obj);
        put(type.getName(), obj.copy());
        SAVED.computeIfAbsent(type.getName(), k -> new ArrayList<>()).add(obj.copy());
    }

    /** Removes the rows of the entity that satisfy all the non-null filters; returns how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> table = table(entity);
        int before = table.size();
        table.removeIf(row -> QFilter.testAll(row, filters));
        return before - table.size();
    }

    private static List<DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    private static void put(String entity, DynamicObject obj) {
        int i = indexOf(entity, obj.getPkValue());
        if (i < 0) {
            table(entity).add(obj);
        } else {
            table(entity).set(i, obj);
        }
    }

    private static int indexOf(String entity, Object pk) {
        if (isEmptyId(pk)) {
            return -1;
        }
        List<DynamicObject> table = table(entity);
        QFilter byId = new QFilter("id", "=", pk);
        for (int i = 0; i < table.size(); i++) {
            if (byId.test(table.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isEmptyId(Object pk) {
        if (pk == null || "".equals(pk.toString().trim())) {
            return true;
        }
        BigDecimal n = DynamicObject.toBigDecimal(pk);
        return n != null && n.signum() == 0;
    }

    /** Moves the id counter past the numeric ids of the object and its entry rows. */
    private static void reserveIds(DynamicObject obj) {
        BigDecimal n = isEmptyId(obj.getPkValue()) ? null : DynamicObject.toBigDecimal(obj.getPkValue());
        if (n != null && n.scale() <= 0 && n.compareTo(BigDecimal.valueOf(nextId)) >= 0
            && n.compareTo(BigDecimal.valueOf(Long.MAX_VALUE - 1)) < 0) {
            nextId = n.longValue() + 1;
        }
        for (DynamicObject row : entryRows(obj)) {
            reserveIds(row);
        }
    }

    private static void assignIds(DynamicObject obj) {
        if (isEmptyId(obj.getPkValue())) {
            obj.set("id", nextId++);
        }
        for (DynamicObject row : entryRows(obj)) {
            assignIds(row);
        }
    }

    private static List<DynamicObject> entryRows(DynamicObject obj) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row != null) {
                        rows.add(row);
                    }
                }
            }
        }
        return rows;
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if ("id".equals(e.getKey()) && (v instanceof Integer || v instanceof Short || v instanceof Byte)) {
                v = ((Number) v).longValue();
            }
            obj.set(e.getKey(), fromJsonValue(e.getKey(), v));
        }
        return obj;
    }

    private static Object fromJsonValue(String key, Object v) {
        if (v instanceof JSONObject) {
            return fromJson(new DynamicObjectType(key), (JSONObject) v);
        }
        if (v instanceof JSONArray && allObjects((JSONArray) v)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object row : (JSONArray) v) {
                rows.add(fromJson(new DynamicObjectType(key), (JSONObject) row));
            }
            return rows;
        }
        return v;
    }

    private static boolean allObjects(JSONArray array) {
        for (Object o : array) {
            if (!(o instanceof JSONObject)) {
                return false;
            }
        }
        return true;
    }
}
