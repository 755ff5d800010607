/*
 * Maps each open API interface code to a description and to the fully qualified name of the class
 * that serves it. Callers resolve a code string to its constant and read getImpl to find the
 * handler class.
 */
package kd.imc.rim.common.message.constant;

public enum OpenApiInterfaceCodeEnum {
    TAX_LOGIN("TAX.LOGIN", "电子税局登录", "TaxLoginServiceImpl"),
    DEDUCT_TAXPERIOD_QUERY("DEDUCT.TAXPERIOD.QUERY", "获取当前税款所属期信息", "TaxperiodQueryServiceImpl"),
    DEDUCT_SELECT("DEDUCT.SELECT", "发票勾选", "DeductSelectServiceImpl"),
    DEDUCT_STATISTICS_QUERY("DEDUCT.STATISTICS.QUERY", "查询当期统计表", "DeductStatisticsQueryServiceImpl"),
    DEDUCT_STATISTICS_HIS_QUERY("DEDUCT.STATISTICS.HIS.QUERY", "查询历史统计表", "DeductStatisticsHisQueryServiceImpl"),
    DEDUCT_STATISTICS_CREATE("DEDUCT.STATISTICS.CREATE", "生成统计表", "DeductStatisticsCreateServiceImpl"),
    DEDUCT_STATISTICS_CONFIRM("DEDUCT.STATISTICS.CONFIRM", "确认统计表", "DeductStatisticsConfirmServiceImpl"),

    DOWN_INVOICE("DOWN.INVOICE", "进项表头下载", "DownInvoiceServiceImpl"),
    DOWN_SELECTED_INVOICE("DOWN.SELECTED.INVOICE", "已认证进项表头下载", "DownSelectedInvoiceServiceImpl"),
    DOWN_FULL_INVOICE("DOWN.FULL.INVOICE", "全量发票下载", "DownFullInvoiceServiceImpl"),

    ;

    private static final String PACKAGE_NAME = "kd.imc.rim.formplugin.message.service.impl.";

    private String code;
    private String desc;
    private String impl;


    private OpenApiInterfaceCodeEnum(String code, String desc, String impl) {
        this.code = code;
        this.desc = desc;
        // Every impl is stored with the package prefix, so "DeductSelectServiceImpl" becomes
        // "kd.imc.rim.formplugin.message.service.impl.DeductSelectServiceImpl".
        this.impl = PACKAGE_NAME + impl;
    }

    /**
     * Linear scan with a case-sensitive exact match; an unknown or null code gives null, since
     * equals(null) is false.
     */
    public static OpenApiInterfaceCodeEnum getInterfaceByCode(String code) {
        for (OpenApiInterfaceCodeEnum apiCode : OpenApiInterfaceCodeEnum.values()) {
            if (apiCode.getCode().equals(code)) {
                return apiCode;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getImpl() {
        return impl;
    }
}
