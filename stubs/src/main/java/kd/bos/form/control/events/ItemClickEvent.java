/*
 * Stand-in for the platform's event when a toolbar or menu item is clicked
 * (kd.bos.form.control.events.ItemClickEvent): the source is the toolbar, the item key says which item.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
