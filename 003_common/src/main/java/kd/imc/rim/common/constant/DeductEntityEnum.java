/*
 * Ties each deduction invoice type code to the key of its entry entity and to a display name for
 * the invoice type. getDeductEntityEnum goes from code to constant, and getCodeByName goes from
 * entry entity key back to code. Both use a linear scan over values().
 */
package kd.imc.rim.common.constant;

public enum DeductEntityEnum {

	SPECIAL_ELECTRON("2", "entryentity2", "增值税电子专用发票"), SPECIAL_PAPER("4", "entryentity4", "增值税专用纸质发票"),
	MOTOR_INVOICE("12", "entryentity12", "机动车发票"), TOLL_ELECTRON("15", "entryentity15", "电子通行费发票"),
	ORDINARY_ELECTRON("1", "entryentity1", "增值税电子发票"), ELECTRON_ORDINARY("26", "entryentity26", "数电票（普通发票）"),
	TRAIN_INVOICE("9", "entryentity9", "火车票"), AIR_INVOICE("10", "entryentity10", "飞机票"),
	TRANSPORT_INVOICE("16", "entryentity16", "客运票"), BOAT_INVOICE("20", "entryentity20", "轮船票"),
	CUSTOM_INVOICE("21", "entryentity21", "海关缴款书"), ELECTRIC_INVOICE("27", "entryentity27", "数电专票");

	private String code;
	private String name;
	private String invoiceTypeName;

	DeductEntityEnum(String code, String name, String invoiceTypeName) {
		this.code = code;
		this.name = name;
		this.invoiceTypeName = invoiceTypeName;
	}

	public static DeductEntityEnum getDeductEntityEnum(String code) {
		for (DeductEntityEnum e : DeductEntityEnum.values()) {
			if (e.getCode().equals(code)) {
				return e;
			}
		}
		// Unknown and null codes fall back to ORDINARY_ELECTRON rather than null, so a caller
		// always gets a constant.
		return ORDINARY_ELECTRON;
	}

	public static String getCodeByName(String name) {
		for (DeductEntityEnum e : DeductEntityEnum.values()) {
			// Matches the entry entity key held in name, not invoiceTypeName: "entryentity26"
			// gives "26", while a display name or an unknown key gives "".
			if (e.getName().equals(name)) {
				return e.getCode();
			}
		}
		return "";
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getInvoiceTypeName() {
		return invoiceTypeName;
	}
}
