/*
 * Stand-in for the platform's vector (icon) control (kd.bos.form.control.Vector).
 */
package kd.bos.form.control;

public class Vector extends Control {

    public Vector(String key) {
        super(key);
    }
}
