/*
 * Maps the invoice-type code "81" or "82" to its enum constant.
 */
package kd.imc.rim.file.service.einvoicepdf.enums;

/**
 * 全电发票票种。常量名即PDF模板TITLE中的键。
 */
public enum InvoiceTypeEnum {
    // 电子发票（增值税专用发票）
    SPECIAL_INVOICE("81"),
    // 电子发票（普通发票）
    ORDINARY_INVOICE("82");

    private final String value;

    InvoiceTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 不支持的票种返回null
     */
    public static InvoiceTypeEnum getInvoiceTypeByValue(String value) {
        // Compares each constant's code with equals, so a null or unknown code falls through; e.g.
        // "82" gives ORDINARY_INVOICE.
        for (InvoiceTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
