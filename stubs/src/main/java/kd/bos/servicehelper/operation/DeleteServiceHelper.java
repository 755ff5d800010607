/*
 * Stand-in for the platform's delete helper (kd.bos.servicehelper.operation.DeleteServiceHelper), over StandInStore.
 */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.StandInStore;

public class DeleteServiceHelper {
    /** Deletes the rows of the entity that satisfy all the non-null filters; returns how many were deleted. */
    public static int delete(String entity, QFilter[] filters) {
        return StandInStore.delete(entity, filters);
    }
}
