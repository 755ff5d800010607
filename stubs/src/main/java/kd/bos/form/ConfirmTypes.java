/*
 * Stand-in for the platform's kinds of confirm box (kd.bos.form.ConfirmTypes): only the constants the project uses.
 */
package kd.bos.form;

public enum ConfirmTypes {
    Delete
}
