/*
 * Maps the difference-taxation code of an invoice to its type and label.
 */
package kd.imc.rim.file.service.einvoicepdf.enums;

/**
 * 差额征税类型。差额开票时票面不显示税率。
 */
public enum DifferenceTaxTypeEnum {
    FULL_DIFF("01", "差额征税-全额开票"),
    PART_DIFF("02", "差额征税-差额开票");

    private final String value;
    private final String msg;

    DifferenceTaxTypeEnum(String value, String msg) {
        this.value = value;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * 非差额征税返回null
     */
    public static DifferenceTaxTypeEnum getDifferenceTaxTypeByValue(String value) {
        // Scans both constants; "02" gives PART_DIFF, while null or any other code gives null
        // because equals is called on the constant's value.
        for (DifferenceTaxTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
