/*
 * Stand-in for the platform's base of list plug-ins (kd.bos.list.plugin.AbstractListPlugin): a form plug-in that
 * may also set the list's filter.
 */
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }
}
