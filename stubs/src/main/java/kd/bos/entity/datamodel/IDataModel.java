/*
 * Stand-in for the platform's data model of a form (kd.bos.entity.datamodel.IDataModel): the page's field values
 * and entry entities. The only implementation here is StandInDataModel.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    /** The field's value, or null when it has none. */
    Object getValue(String key);

    void setValue(String key, Object value);

    /** The rows of the entry entity (an empty collection is made and kept when it has none). */
    DynamicObjectCollection getEntryEntity(String key);

    /** From here until endInit, setValue fires no propertyChanged. */
    void beginInit();

    void endInit();
}
