package kd.imc.rim.common.constant;

/**
 * Input invoice types: each type with its id in the invoice pool (rim_invoice.invoice_type) and its invoice-cloud (AWS)
 * type code.
 * The AWS codes 1, 2, 4, 9, 10, 12, 15, 16, 20, 21, 26 and 27 are those DeductEntityEnum and the channel mappings
 * (BwDeductService.convertAwsType, LqDeductService.convertInvoiceType) use; the ids of the train, air, transport
 * and boat types are those DeductionUtils uses. The other codes and ids are this project's own.
 */
public enum InputInvoiceTypeEnum {

    ORDINARY_ELECTRON(1001L, "1"), // 增值税电子普通发票
    SPECIAL_ELECTRON(1002L, "2"), // 增值税电子专用发票
    ORDINARY_PAPER(1003L, "3"), // 增值税普通发票
    SPECIAL_PAPER(1004L, "4"), // 增值税专用发票
    QUOTA_INVOICE(1007L, "7"), // 定额发票
    TAXI_INVOICE(1008L, "8"), // 出租车票
    TRAIN_INVOICE(961640926684439552L, "9"), // 火车票
    AIR_INVOICE(961641064953820160L, "10"), // 航空运输电子客票行程单
    OTHER_INVOICE(1011L, "11"), // 其他发票
    MOTOR_INVOICE(1012L, "12"), // 机动车销售统一发票
    ROAD_BRIDGE(1013L, "13"), // 过路过桥费发票
    TOLL_ELECTRON(1015L, "15"), // 通行费电子发票
    TRANSPORT_INVOICE(961642651029877760L, "16"), // 客运汽车票
    TAX_PROOF(1017L, "17"), // 完税证明
    OVERSEA_INVOICE(1018L, "18"), // 国际小票
    TRAIN_REFUND(1019L, "19"), // 火车票退票凭证
    BOAT_INVOICE(961642939052733440L, "20"), // 轮船票
    HGJKS(1021L, "21"), // 海关缴款书
    FINANCIAL_INVOICE(1022L, "22"), // 财政票据
    ELECTRIC_ORDINARY(1026L, "26"), // 数电票（普通发票）
    ELECTRIC_SPECIAL(1027L, "27"); // 数电票（增值税专用发票）

    private final Long code;

    private final String awsType;

    InputInvoiceTypeEnum(Long code, String awsType) {
        this.code = code;
        this.awsType = awsType;
    }

    public Long getCode() {
        return code;
    }

    public String getAwsType() {
        return awsType;
    }

    /**
     * AWS type code → id; null for a null or unknown code.
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        for (InputInvoiceTypeEnum type : values()) {
            if (type.awsType.equals(awsType)) {
                return type.code;
            }
        }
        return null;
    }

    /**
     * The invoice types that can be selected for deduction (the customs payment note included).
     */
    public static Long[] getDeductionTypes() {
        return new Long[]{SPECIAL_PAPER.code, SPECIAL_ELECTRON.code, ELECTRIC_SPECIAL.code, MOTOR_INVOICE.code,
                TOLL_ELECTRON.code, HGJKS.code};
    }

    public static boolean canDeduction(Long invoiceType) {
        for (Long type : getDeductionTypes()) {
            if (type.equals(invoiceType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The invoice types to check: the VAT invoices, paper, electronic and full-digital, and the motor vehicle and toll ones.
     */
    public static boolean needCheck(Long invoiceType) {
        return ORDINARY_PAPER.code.equals(invoiceType) || SPECIAL_PAPER.code.equals(invoiceType)
                || ORDINARY_ELECTRON.code.equals(invoiceType) || SPECIAL_ELECTRON.code.equals(invoiceType)
                || ELECTRIC_ORDINARY.code.equals(invoiceType) || ELECTRIC_SPECIAL.code.equals(invoiceType)
                || MOTOR_INVOICE.code.equals(invoiceType) || TOLL_ELECTRON.code.equals(invoiceType);
    }

    /**
     * The invoice types that can be selected for drawback (by AWS type): the special invoices, paper, electronic and full-digital.
     */
    public static boolean allowDrawbackType(String awsType) {
        return SPECIAL_PAPER.awsType.equals(awsType) || SPECIAL_ELECTRON.awsType.equals(awsType)
                || ELECTRIC_SPECIAL.awsType.equals(awsType);
    }

    /**
     * id → Lq invoice type (fplx), the inverse of LqDeductService.convertInvoiceType; null for the other types.
     */
    public static String getLqInvoiceType(Long invoiceType) {
        if (SPECIAL_PAPER.code.equals(invoiceType)) {
            return "0";
        } else if (TOLL_ELECTRON.code.equals(invoiceType)) {
            return "3";
        } else if (MOTOR_INVOICE.code.equals(invoiceType)) {
            return "5";
        } else if (HGJKS.code.equals(invoiceType)) {
            return "6";
        }
        return null;
    }
}
