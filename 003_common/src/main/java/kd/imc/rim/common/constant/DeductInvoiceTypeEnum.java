/*
 * Names the invoice types used for deduction by their string code. getNameByType scans values()
 * for an equal code and returns its name; for example, "28" gives the air transport itinerary
 * name, and null or unknown codes give "".
 */
package kd.imc.rim.common.constant;

public enum DeductInvoiceTypeEnum {
	SPECIAL_ELECTRON("2", "电子专用发票"), SPECIAL_PAPER("4", "增值税专用发票"), MOTOR_INVOICE("12", "机动车统一销售发票"),
	TOLL_ELECTRON("15", "通行费电子发票"), CUSTOM_INVOICE("21", "海关缴款书"), ELECTRON_AIR("28", "航空运输电子客票行程单"),
	ELECTRON_TRAIN("29", "数电票（铁路电子客票）"), PURCHASE_INVOICE("41", "收购发票"),
	AGRICULTURE_INVOICE("42", "免税自产农产品普通发票"), OTHER_ORDINARY("44", "其他普通发票"), WITHHOLD_INVOICE("47", "代扣代缴完税凭证");

	private String code;
	private String name;

	DeductInvoiceTypeEnum(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public static String getNameByType(String type) {
		for (DeductInvoiceTypeEnum item : DeductInvoiceTypeEnum.values()) {
			if (item.getCode().equals(type)) {
				return item.getName();
			}
		}
		return "";
	}
}
