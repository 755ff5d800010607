/*
 * Stand-in for the platform's data loading helper (kd.bos.servicehelper.BusinessDataServiceHelper), over StandInStore.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Loads give copies of whole stored rows (the fields argument does not narrow them); a change reaches the store
 * only through SaveServiceHelper. Null filters are skipped.
 */
public class BusinessDataServiceHelper {

    /** The rows with these ids, in the order of the ids; an id not found is left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject row = StandInStore.findById(type.getName(), pk);
                if (row != null) {
                    out.add(row);
                }
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return StandInStore.find(entity, filters).toArray(new DynamicObject[0]);
    }

    /** The row with this id, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return StandInStore.findById(entity, pk);
    }

    /** The first matching row, or null when none matches. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = StandInStore.find(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A new, unsaved object of the entity, without id (SaveServiceHelper gives it one). */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
