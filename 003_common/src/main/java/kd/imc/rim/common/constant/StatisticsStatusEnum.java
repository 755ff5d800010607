/*
 * Lists the statistics report statuses with their two-digit codes and display texts, and looks up
 * the text by code. getNameByCode scans the values in declaration order. When no code matches,
 * including for a null code, it returns an empty string rather than null.
 */
package kd.imc.rim.common.constant;

public enum StatisticsStatusEnum {

	UN_CREATE("01", "未生成统计报表"), CREATED_CONFIRM("02", "已生成统计报表，并可以进行确认签名"),
	PRE_CREATED("03", "预统计(未到申报期)"), CREATED_UNCONFIRM("04", "已生成统计报表，但不能进行确认签名"),
	CONFIRMED("05", "已确认签名"), CREATEING("21", "统计报表生成中"), NOT_INVOICE("22", "没有符合条件的记录, 请先勾选发票，然后生成统计报表"),
	NOT_STATISTICS("23", "转登记纳税人不能进行当前统计"), AUTHENTICATEING("24", "统计报表认证中"),
	PRE_CREATED_AGAIN("25", "预统计，撤销统计表后再生成，才能进行确认签名");

    private String code;

    private String name;

    StatisticsStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
    
    public static String getNameByCode(String code) {
        for (StatisticsStatusEnum statusEnum : StatisticsStatusEnum.values()) {
            if (statusEnum.getCode().equals(code)) {
                return statusEnum.name;
            }
        }
        return "";
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }
}
