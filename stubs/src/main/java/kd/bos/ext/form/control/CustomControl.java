/*
 * Stand-in for the platform's custom (front-end component) control (kd.bos.ext.form.control.CustomControl): data
 * sent to the component is recorded.
 */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Object data) {
        record("customData", "data", data);
    }
}
