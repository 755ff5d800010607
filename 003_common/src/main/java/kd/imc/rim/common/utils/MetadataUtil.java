package kd.imc.rim.common.utils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Facts from the entities' metadata.
 */
public class MetadataUtil {

    /** The display name of the combo field's value; "" when the field is no combo or has no such value. */
    public static String getComboItemName(String entity, String field, String value) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        IDataEntityProperty property = type.getProperty(field);
        if (property instanceof ComboProp && value != null) {
            for (ComboItem item : ((ComboProp) property).getComboItems()) {
                if (value.equals(item.getValue())) {
                    return item.getName();
                }
            }
        }
        return "";
    }

    /**
     * The fields of the entity, comma-separated, to select them all: "id", the fields its metadata describes, then
     * the other fields of its first stored row (entries left out).
     */
    public static String getFields(String entity) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        fields.addAll(EntityMetadataCache.getDataEntityType(entity).getProperties().keySet());
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", null);
        if (rows.length > 0) {
            for (Map.Entry<String, Object> e : rows[0].getValues().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    fields.add(e.getKey());
                }
            }
        }
        return String.join(",", fields);
    }
}
