/*
 * Maps the zero-rate flag of a detail line to the texts printed in place of its rate and tax
 * amount.
 */
package kd.imc.rim.file.service.einvoicepdf.enums;

/**
 * 零税率标识。msg代替税率打印，taxAmount代替税额打印（"***"在小计中按0计）。
 */
public enum ZeroTaxRateFlagEnum {
    /**
     * Codes "0" and "3" carry the same pair, 0% and 0.00, so only the code tells them apart.
     */
    EXPORT_ZERO("0", "0%", "0.00"),
    TAX_FREE("1", "免税", "***"),
    NOT_TAXED("2", "不征税", "***"),
    ORDINARY_ZERO("3", "0%", "0.00");

    private final String value;
    private final String msg;
    private final String taxAmount;

    ZeroTaxRateFlagEnum(String value, String msg, String taxAmount) {
        this.value = value;
        this.msg = msg;
        this.taxAmount = taxAmount;
    }

    public String getMsg() {
        return msg;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    /**
     * 非零税率返回null
     */
    public static ZeroTaxRateFlagEnum getZeroTaxRateFlagByValue(String value) {
        // A null flag also returns null, since equals is called on the constant's value.
        for (ZeroTaxRateFlagEnum flag : values()) {
            if (flag.value.equals(value)) {
                return flag;
            }
        }
        return null;
    }
}
