/*
 * Stand-in for the platform's control on a form (kd.bos.form.control.Control): known by its key; what it shows is
 * recorded on the view it belongs to.
 */
package kd.bos.form.control;

import kd.bos.form.StandInFormView;

public class Control {
    private final String key;
    private StandInFormView view;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** Set by the view that holds the control. */
    public void setView(StandInFormView view) {
        this.view = view;
    }

    /** Records an entry {kind, control: key, ...} on the view (nothing when the control has no view). */
    protected void record(String kind, Object... keyValues) {
        if (view != null) {
            Object[] all = new Object[keyValues.length + 2];
            all[0] = "control";
            all[1] = key;
            System.arraycopy(keyValues, 0, all, 2, keyValues.length);
            view.record(kind, all);
        }
    }
}
