/*
 * Enumerates result codes with Chinese messages as a plain enum that has getters for code and name
 * and no lookup by code.
 */
package kd.imc.rim.common.constant;

public enum ErrorType {
    SUCCESS("0000", "成功"),
    FAIL("9999", "失败"),

    /**
     * PARAM_NULL and EMPTY_PARAM share code "2001" and the same text, so that code maps back to
     * more than one constant.
     */
    PARAM_NULL("2001", "参数为空"),
    EMPTY_PARAM("2001", "参数为空"),
    PARAM_ERROR("2002", "参数错误"),

    ALL_REPEAT("3002", "全部重复报销"),
    PART_REPEAT("3003", "部分重复报销"),
    NO_ACCESS("3004", "当前组织没有发票云收票特性分组许可，请联系管理员"),
    TAX_NO_NULL("0201", "当前组织未配置税号，请在发票云-基础资料-企业管理中配置"),
    NEED_LOGIN("99711", "需要手工登录"),
    ALl_E_LOGIN_FAIL("99712", "登录失败"),
    ALL_E_CLIENT_SHUTDOWN("1000", "发票智慧管家客户端未启动，请启动客户端"),
    ALL_E_TOKEN_FAIL("1300", "token已经失效"),
    STATUS_HANDLING("6910", "异步任务处理中，请稍后再查询");

    private String code;

    private String name;

    private ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
