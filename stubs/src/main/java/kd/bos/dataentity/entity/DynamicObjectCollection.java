/*
 * Stand-in for the platform's collection of data entities (kd.bos.dataentity.entity.DynamicObjectCollection):
 * a plain list of DynamicObject (entry rows, or the flat rows of a query).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(Collection<? extends DynamicObject> rows) {
        super(rows);
    }
}
