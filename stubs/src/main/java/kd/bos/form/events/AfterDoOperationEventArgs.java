/*
 * Stand-in for the platform's event after an operation ran on a form (kd.bos.form.events.AfterDoOperationEventArgs).
 */
package kd.bos.form.events;

public class AfterDoOperationEventArgs {
    private final String operateKey;

    public AfterDoOperationEventArgs(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
