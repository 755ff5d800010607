/*
 * Stand-in for the platform's open style of a form (kd.bos.form.OpenStyle): how the form is shown.
 */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
