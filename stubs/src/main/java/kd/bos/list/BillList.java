/*
 * Stand-in for the platform's bill list control (kd.bos.list.BillList): the rows the user selected (set by the
 * host); clearing the selection and refreshing are recorded.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key) {
        super(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Host setter: the selected rows. */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        this.selectedRows = rows == null ? new ListSelectedRowCollection() : rows;
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
        record("clearSelection");
    }

    public void refresh() {
        record("refresh");
    }
}
