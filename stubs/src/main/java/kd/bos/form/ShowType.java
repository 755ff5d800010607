/*
 * Stand-in for the platform's ways of showing a form (kd.bos.form.ShowType): only the constants the project uses.
 */
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    Floating
}
