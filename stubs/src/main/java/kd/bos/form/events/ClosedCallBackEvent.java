/*
 * Stand-in for the platform's event when a form opened with a close callback closes
 * (kd.bos.form.events.ClosedCallBackEvent): the callback's action id and the data the form returned.
 */
package kd.bos.form.events;

public class ClosedCallBackEvent {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(String actionId, Object returnData) {
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
