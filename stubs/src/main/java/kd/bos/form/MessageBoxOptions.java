/*
 * Stand-in for the platform's button sets of a message box (kd.bos.form.MessageBoxOptions): only the constants the
 * project uses.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
