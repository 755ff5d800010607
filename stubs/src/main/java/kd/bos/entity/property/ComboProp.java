/*
 * Stand-in for the platform's combo (drop-down) field property (kd.bos.entity.property.ComboProp): its items.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboProp implements IDataEntityProperty {
    private final String name;
    private final List<ComboItem> comboItems;

    public ComboProp(String name, List<ComboItem> comboItems) {
        this.name = name;
        this.comboItems = Collections.unmodifiableList(new ArrayList<>(comboItems));
    }

    @Override
    public String getName() {
        return name;
    }

    /** The items in the order the metadata lists them. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String toString() {
        return name + comboItems;
    }
}
