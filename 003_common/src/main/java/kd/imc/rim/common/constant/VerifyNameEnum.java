/*
 * Ties each verification item key from VerifyConstant to a display name and a default risk grade,
 * and looks up either one by key. Both lookups scan in declaration order and stop at the first
 * match; the 20 codes are distinct, so at most one entry matches. Fifteen entries default to the
 * allow level "3", three to the low-risk "2" and two to the high-risk "1"; none defaults to the
 * filter level "0".
 */
package kd.imc.rim.common.constant;

public enum VerifyNameEnum {
    
    CHECKSTATUS_ERROR_LEVEL(VerifyConstant.KEY_CHECK_STATUS,  "增值税发票查验", VerifyConstant.VERIFYTYPE_ALLOW),
    
    REPEAT_ERROR_LEVEL(VerifyConstant.KEY_REPEAT_EXPENSE,  "发票重复报销校验", VerifyConstant.VERIFYTYPE_ALLOW),
    
    WITHOUTFILE_ERROR_LEVEL(VerifyConstant.KEY_ORIGINAL_STATE,  "电子发票源文件校验", VerifyConstant.VERIFYTYPE_ALLOW),
    
    VERIFYBUYSERNAME_ERROR_LEVEL(VerifyConstant.KEY_BUYER_NAME,  "增值税发票购方抬头校验", VerifyConstant.VERIFYTYPE_ALLOW),
    
    VERIFYBUYERTAXNO_ERROR_LEVEL(VerifyConstant.KEY_BUYER_TAX_NO, "增值税发票购方税号校验", VerifyConstant.VERIFYTYPE_ALLOW),
    
    PERSONINVOICE_ERROR_LEVEL(VerifyConstant.KEY_PERSION_INVOICE, "个人抬头发票", VerifyConstant.VERIFYTYPE_YELLOW),
    
    INVALIDINVOICE_ERROR_LEVEL(VerifyConstant.KEY_INVALID_INVOICE, "发票作废校验", VerifyConstant.VERIFYTYPE_ALLOW),
    
    REDINVOICE_ERROR_LEVEL(VerifyConstant.KEY_RED_INVOICE, "发票红冲校验", VerifyConstant.VERIFYTYPE_ALLOW),
    
    CHANGE_ERROR_LEVEL(VerifyConstant.KEY_MODIFY_INVOICE, "发票信息手工修改校验", VerifyConstant.VERIFYTYPE_YELLOW),
    
    ERRORNUMBER_ERROR_LEVEL(VerifyConstant.KEY_CONTINUOUS_NO, "发票串号校验", VerifyConstant.VERIFYTYPE_ALLOW),
    
    WITHOUTSEAL_ERROR_LEVEL(VerifyConstant.KEY_COMPANY_SEAL, "发票专用章校验", VerifyConstant.VERIFYTYPE_ALLOW),
    
    VERIFYKEY_ERROR_LEVEL(VerifyConstant.KEY_SENSITIVE_WORD, "发票敏感词校验", VerifyConstant.VERIFYTYPE_ALLOW),
    
    FILTERSALERNAME_ERROR_LEVEL(VerifyConstant.KEY_BLACK_LIST,  "自定义黑名单", VerifyConstant.VERIFYTYPE_ALLOW),

    /**
     * Registered under KEY_EXPENSE_DATE ("deadline_date"), so a lookup with KEY_EXPENSE_DEADLINE
     * finds nothing here.
     */
    VERIFYTIMELIMIT_ERROR_LEVEL(VerifyConstant.KEY_EXPENSE_DATE, "报销期限校验", VerifyConstant.VERIFYTYPE_ALLOW),
    
    EXPENSETWOYEAR_ERROR_LEVEL(VerifyConstant.KEY_EXPENSE_NEXT_YEAR, "超过跨年期限校验", VerifyConstant.VERIFYTYPE_ALLOW),
    
    SEQUENCENUM_ERROR_LEVEL(VerifyConstant.KEY_SEQUENCE_NO, "发票连号校验", VerifyConstant.VERIFYTYPE_YELLOW),
    
    KEY_CUSTOM_CONFIG(VerifyConstant.KEY_CUSTOM_CONFIG, "自定义校验项", VerifyConstant.VERIFYTYPE_ALLOW),
    
    VERIFYCOMPANYBLACKLIST_ERROR_LEVEL(VerifyConstant.KEY_TAX_BLACKLIST,  "涉税黑名单校验", VerifyConstant.VERIFYTYPE_ALLOW),
    
    /**
     * One of the two high-risk defaults. Under needVerify, the items that need a check by default
     * are these two plus the three low-risk ones.
     */
    KEY_BUYER_ACCOUNT_ERROR_LEVEL(VerifyConstant.KEY_BUYER_ACCOUNT, "专票开户行账号与当前企业不一致", VerifyConstant.VERIFYTYPE_RED),
    
    KEY_BUYER_ADDRESS_PHONE_ERROR_LEVEL(VerifyConstant.KEY_BUYER_ADDRESS_PHONE, "专票地址电话与当前企业不一致", VerifyConstant.VERIFYTYPE_RED);
    
    private String code;
    
    private String name;
    
    private String riskGrade;
    
    VerifyNameEnum(String code, String name, String riskGrade) {
        this.code = code;
        this.name = name;
        this.riskGrade = riskGrade;
    }
    

    public String getCode() {
        return code;
    }


    public String getName() {
        return name;
    }


    public String getRiskGrade() {
        return riskGrade;
    }


    /**
     * Unknown keys and null fall back to "3", the allow level, instead of failing. Null never
     * matches, because each stored code is a non-null constant and there is no setter. A missing
     * entry therefore means that needVerify reports no check for that item.
     */
    public static String getRiskGradeByCode(String key) {
        for (VerifyNameEnum verifyName : VerifyNameEnum.values()) {
            if (verifyName.getCode().equals(key)) {
                return verifyName.getRiskGrade();
            }
        }
        return VerifyConstant.VERIFYTYPE_ALLOW;
    }
    
    /**
     * Unlike getRiskGradeByCode, this returns null for an unknown or null key, so callers have to
     * handle null before using the name.
     */
    public static String getVerifyNameByCode(String key) {
        for (VerifyNameEnum verifyName : VerifyNameEnum.values()) {
            if (verifyName.getCode().equals(key)) {
                return verifyName.getName();
            }
        }
        return null;
    }

}
