/*
 * A logic-free holder: all three fields start null and are read and written only through the
 * getters and setters.
 */
package kd.imc.rim.common.invoice.checknew.model;

/**
 * 发票查验结果：errcode（"0000" 查验成功）、description，成功时 data 为查验得到的发票实体
 */
public class CheckResult {

    private String errcode;

    private String description;

    /**
     * Typed as Object, so a reader must cast it to the entity type it expects, and should check
     * errcode first because the field stays null unless it was set.
     */
    private Object data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
