/*
 * Stand-in for the platform's event that sets a list's filter (kd.bos.form.events.SetFilterEvent): the plug-in adds
 * to the filters.
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private final List<QFilter> qFilters = new ArrayList<>();

    /** The filters (mutable). */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
