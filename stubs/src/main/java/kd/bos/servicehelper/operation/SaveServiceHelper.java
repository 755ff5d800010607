/*
 * Stand-in for the platform's save helper (kd.bos.servicehelper.operation.SaveServiceHelper), over StandInStore.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.StandInStore;

public class SaveServiceHelper {
    /**
     * Stores a copy of each object in its entity's table (replacing the row with the same id), after giving the object
     * and its entry rows new Long ids where they have none. Returns the same array, now with ids.
     */
    public static DynamicObject[] save(DynamicObject[] objects) {
        if (objects != null) {
            for (DynamicObject obj : objects) {
                if (obj != null) {
                    StandInStore.save(obj);
                }
            }
        }
        return objects;
    }
}
