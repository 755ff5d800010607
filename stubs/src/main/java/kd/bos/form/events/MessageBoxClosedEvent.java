/*
 * Stand-in for the platform's event when a confirm box closes (kd.bos.form.events.MessageBoxClosedEvent): the
 * callback id and the button's result ("Yes", "No", "Cancel", ...).
 */
package kd.bos.form.events;

public class MessageBoxClosedEvent {
    private final String callBackId;
    private final String resultValue;

    public MessageBoxClosedEvent(String callBackId, String resultValue) {
        this.callBackId = callBackId;
        this.resultValue = resultValue;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getResultValue() {
        return resultValue;
    }
}
