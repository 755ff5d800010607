/*
 * Stand-in for the platform's close callback of a form (kd.bos.form.CloseCallBack): when the opened form closes,
 * the plug-in's closedCallBack is fired with this action id (by the host, here).
 */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
