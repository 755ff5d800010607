/*
 * Defines the verification levels, config scopes, switch states, the keys that name each invoice
 * verification item, and the field names of a verification reply. needVerify, the only method,
 * decides from a level whether a check has to run. VerifyNameEnum uses the KEY_ values as its
 * codes, so a listed key gets a default risk grade and display name, and an unlisted key gets the
 * allow level.
 */
package kd.imc.rim.common.constant;

/**
 * 校验插件常量定义
 */
public class VerifyConstant {

    // 校验级别
    public static final String VERIFYTYPE_FILTER = "0"; // 筛除发票
    /**
     * The levels run from "0", which filters the invoice out, to "3", which lets it through;
     * needVerify treats the first three as needing a check.
     */
    public static final String VERIFYTYPE_RED = "1"; // 高风险
    public static final String VERIFYTYPE_YELLOW = "2"; // 低风险
    public static final String VERIFYTYPE_ALLOW = "3";// 允许发票

    public static final String SCOPE_GLOBAL = "1";// 全局配置
    public static final String SCOPE_ORG = "2";// 组织配置

    public static final String STATUS_ENABLE = "1";// 开启
    public static final String STATUS_DISABLE = "0";// 停用

    // 验证接口请求返回结果
    public static final String VERIFY_LEVEL = "errorLevel"; // 校验级别
    public static final String VERIFY_RESULT = "validateMessage"; // 校验信息文本
    public static final String VERIFY_RESULT_LIST = "verifyResult"; // 校验结果信息
    public static final String VERIFY_CONFIG = "config";
    public static final String VERIFY_RESULT_HTML = "validateMessage_html";

    // 验证项目标识配置
    public static final String KEY_CHECK_STATUS = "check_status";// 增值税发票查验
    public static final String KEY_REPEAT_EXPENSE = "repeat_expense"; //发票重复报销
    public static final String KEY_ORIGINAL_STATE = "original_state";// 电子发票源文件
    public static final String KEY_BUYER_NAME = "buyer_name";// 增值税发票购方抬头
    public static final String KEY_BUYER_TAX_NO = "buyer_tax_no";// 增值税发票购方税号
    /**
     * Not a code in VerifyNameEnum, so a risk grade lookup for it gives "3" and a name lookup
     * gives null.
     */
    public static final String KEY_BUYER_NAME_AND_TAX_NO = "buyer_name_and_tax_no";// 抬头+税号
    public static final String KEY_INVALID_INVOICE = "invalid_invoice";// 发票作废校验
    public static final String KEY_RED_INVOICE = "red_invoice";
    public static final String KEY_MODIFY_INVOICE = "modify_invoice";// 发票信息手工修改校验
    /**
     * Also absent from VerifyNameEnum, with the same "3" and null lookup results.
     */
    public static final String KEY_TAXI_SEAL = "taxi_seal";// 增值税出租车发票电子印戳
    public static final String KEY_SENSITIVE_WORD = "sensitive_word";
    /**
     * The _VALUE keys are not VerifyNameEnum codes; they sit beside the item keys sensitive_word
     * and black_list, which are.
     */
    public static final String KEY_SENSITIVE_WORD_VALUE = "sensitive_word_value";// 敏感词匹配
    public static final String KEY_BLACK_LIST = "black_list";
    public static final String KEY_TAX_BLACKLIST = "tax_blacklist";
    public static final String KEY_BLACK_LIST_VALUE = "black_list_value";// 自定义黑名单
    /**
     * VerifyNameEnum registers the deadline item under KEY_EXPENSE_DATE, not this key, so looking
     * up "expense_deadline" there gives "3" and null.
     */
    public static final String KEY_EXPENSE_DEADLINE = "expense_deadline";
    public static final String KEY_EXPENSE_DATE = "deadline_date";// 未超过报销期限
    public static final String KEY_EXPENSE_NEXT_YEAR = "expense_next_year";
    /**
     * Only KEY_EXPENSE_NEXT_YEAR is a VerifyNameEnum code; this month key is not.
     */
    public static final String KEY_EXPENSE_NEXT_YEAR_MON = "next_year_month";// 超过跨年期限
    public static final String KEY_PERSION_INVOICE = "person_invoice";// 个人抬头发票校验
    public static final String KEY_COMPANY_SEAL = "company_seal";// 发票专用章签章校验（增值税电子（铁路）发票、电子发票（铁路电子客票））
    public static final String KEY_CONTINUOUS_NO = "continuous_no";// 发票串号校验
    public static final String KEY_BUYER_ACCOUNT = "buyer_account";// 发票专用账号校验
    public static final String KEY_BUYER_ADDRESS_PHONE = "buyer_address_phone";// 专用地址电话校验
    // 发票连号校验
    public static final String KEY_SEQUENCE_NO = "sequence_no";
    // 发票连号校验频率：全部 每天 每月
    public static final String KEY_SEQUENCE_TYPE = "sequence_type";
    // 连号发票数量
    public static final String KEY_SEQUENCE_SIZE = "sequence_size";
    // 自定义校验
    public static final String KEY_CUSTOM_CONFIG = "custom_config";

    public static final String BLACK_LIST_ENTITY = "bdm_blacklist_config";
    public static final String SENSITIVE_WORD_ENTITY = "bdm_sensitive_wordlist";

    // 校验项配置来源类型
    public static final String VALUE_SOURCE_CONFIG = "VERIFY_CONFIG:";
    public static final String VALUE_SOURCE_PARAM = "VERIFY_PARAM:";

    // 校验条件比较类型
    public static final String COMPARE_TYPE_WORD = "word_like";

    /**
     * Returns true only for "0", "1" and "2"; "3", any other string and null give false. For
     * example, needVerify(VerifyNameEnum.getRiskGradeByCode("person_invoice")) gets "2" and
     * returns true, while an unknown key gets "3" and returns false.
     */
    public static Boolean needVerify(String level) {
        return VERIFYTYPE_FILTER.equals(level) || VERIFYTYPE_RED.equals(level)
            || VERIFYTYPE_YELLOW.equals(level);
    }

}
