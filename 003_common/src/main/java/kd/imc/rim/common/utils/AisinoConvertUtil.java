package kd.imc.rim.common.utils;

import java.util.regex.Pattern;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * Conversions of the channels' invoice data to this application's codes.
 */
public class AisinoConvertUtil {

    /** The number of a full-digital invoice: 20 digits. */
    private static final Pattern ALL_E_INVOICE_NO = Pattern.compile("\\d{20}");

    /**
     * The invoice type corrected by the invoice number: an electronic special or ordinary invoice with a 20-digit
     * number is the full-digital special or ordinary invoice. Any other type (also "" or null) is given back as it
     * is.
     */
    public static String getAlleleAwsInvoiceType(String invoiceNo, String awsInvoiceType) {
        if (invoiceNo == null || !ALL_E_INVOICE_NO.matcher(invoiceNo).matches()) {
            return awsInvoiceType;
        }
        if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getAwsType().equals(awsInvoiceType)) {
            return InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType();
        }
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getAwsType().equals(awsInvoiceType)) {
            return InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType();
        }
        return awsInvoiceType;
    }

    /**
     * The channel's certification type as deduction purpose: "1" (selected for deduction) → "1" (deduction),
     * "4" (selected for non-deduction) → "2" (non-deduction); anything else → "".
     */
    public static String deductionPurposeConvert(String certificationType) {
        if ("1".equals(certificationType)) {
            return "1";
        }
        if ("4".equals(certificationType)) {
            return "2";
        }
        return "";
    }
}
