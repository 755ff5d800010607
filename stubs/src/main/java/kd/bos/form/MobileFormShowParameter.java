/*
 * Stand-in for the platform's parameter of a mobile form to show (kd.bos.form.MobileFormShowParameter).
 */
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
