/*
 * Stand-in for the platform's event before an operation runs on a form
 * (kd.bos.form.events.BeforeDoOperationEventArgs): the plug-in may cancel it.
 */
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
    private final String operateKey;
    private boolean cancel;

    public BeforeDoOperationEventArgs(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
