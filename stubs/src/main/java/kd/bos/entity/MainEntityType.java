/*
 * Stand-in for the platform's type of a main (bill or base data) entity (kd.bos.entity.MainEntityType).
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** Used by EntityMetadataCache while it reads the entity's metadata resource. */
    void describe(IDataEntityProperty property) {
        addProperty(property);
    }
}
