/*
 * Defines the fields shown in the invoice view, each constant pairing a data key, a display label
 * and the Java type of its value. Static helpers choose which constants to show for an attachment,
 * a cover, or an invoice of a given type code. A separate check flags which field keys need
 * encryption when the view is not in edit mode. Each helper builds a new array on every call, so
 * callers can reorder or change it without affecting other callers.
 */
package kd.imc.rim.formplugin.fpzs;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

public enum FpzsViewFieldEnum {
	
	INVOICE_CODE("invoiceCode", "发票代码", String.class), INVOICE_NO("invoiceNo", "发票号码", String.class),
	TOTAL_AMOUNT("totalAmount", "价税合计", BigDecimal.class), 
	INVOICE_AMOUNT("invoiceAmount", "票价", BigDecimal.class),//票价
	TOTAL_TAX_AMOUNT("totalTaxAmount", "合计税额", BigDecimal.class),// 合计税额
	INVOICE_DATE("invoiceDate", "开票日期", Date.class), SALER_NAME("salerName", "开票方名称", String.class),
	SALER_TAX_NO("salerTaxNo", "开票方税号", String.class),
	TIME_GET_ON("timeGetOn", "上车时间", String.class),
	TIME_GET_OFF("timeGetOff", "下车时间", String.class),
	PLACE("place", "所在地", String.class),
	MILEAGE("mileage", "打车里程", BigDecimal.class),
	PASSENGER_NAME("passengerName", "姓名", String.class),
	TRAIN_NUM("trainNum", "车次", String.class),
    STATION_GET_ON("stationGetOn", "开始行程", String.class),
    STATION_GET_OFF("stationGetOff", "结束行程", String.class),
	/**
	 * The key here is "seat", not a name derived from the constant, so lookups must use getNumber
	 * rather than the constant name.
	 */
	SEAT_GRADE("seat", "座位等级", String.class),
	SEQUENCE_NO("printingSequenceNo", "打印序号", String.class),
	AIRPORT_CONSTRUCTION_FEE("airportConstructionFee", "机场建设费", BigDecimal.class),
	FUEL_SURCHARGE("fuelSurcharge", "燃油附加费", BigDecimal.class),
	INSURANCE_PREMIUM("insurancePremium", "保险费", BigDecimal.class),
	OTHER_TOTAL_TAX_AMOUNT("otherTotalTaxAmount", "其他税费", BigDecimal.class),
	/**
	 * Same label as STATION_GET_ON but a different key: air invoices use
	 * placeOfDeparture/destination, while train, transport and boat invoices use
	 * stationGetOn/stationGetOff.
	 */
	PLACE_OF_DEPARTURE( "placeOfDeparture","开始行程", String.class),
	DESTINATION("destination", "结束行程", String.class),
	/**
	 * customerIdentityNum is the only key for which encryptField returns true.
	 */
	CUSTOMER_ID_NO("customerIdentityNum", "身份证号", String.class),
	TIME("time", "时间", String.class),
	ENTRANCE("entrance", "入口", String.class),
	EXIT("exit", "出口", String.class),
	TAXPAIDPROOF_NO("taxPaidProofNo", "完税证明号", String.class),
	BUYER_TAX_NO("buyerTaxNo", "纳税人识别号", String.class),
	TAX_AUTHORITY_NAME("taxAuthorityName", "税务机关", String.class),
	CUSTOM_DECLARATION_NO("customDeclarationNo", "缴款书号码", String.class),
	DEPT_NAME("deptName", "缴款单位一名称", String.class),
	SECOND_DEPT_NAME("secondDeptName", "缴款单位二名称", String.class),
	NUMBER("number", "收据号码", String.class),
	INVOICING_PARTY_CODE("invoicingPartyCode", "开票单位代码", String.class),
	INVOICING_PARTY_NAME("invoicingPartyName", "开票单位名称", String.class),
	PAYER_PARTY_CODE("payerPartyCode", "交款人代码", String.class),
	PAYER_PARTY_NAME("payerPartyName", "交款人名称", String.class),
	DUE_DATE("dueDate", "付款到期日期", Date.class),
	CURRENCY_NAME("currencyName", "币别", String.class),
	ATTACH_NAME("attachName", "附件名称", String.class),
	FILE_EXTENSION("fileExtension", "文件扩展名", String.class),
	CREATE_TIME("createTime", "采集时间", String.class),
	REMARK("remark", "备注", String.class),
	COVER_NO("coverNo", "封面编号", String.class);

	/**
	 * Field key such as "invoiceCode"; encryptField compares incoming field names against these
	 * strings.
	 */
	private String number;

	private String name;

	/**
	 * Across all constants this is String, BigDecimal or Date.
	 */
	private Class clazz;

	FpzsViewFieldEnum(String number, String name, Class clazz) {
		this.number = number;
		this.name = name;
		this.clazz = clazz;
	}

	/**
	 * Returns TRUE only for the key "customerIdentityNum" when editFlag is false. A null field or
	 * a true editFlag returns FALSE before the switch, which also keeps a null string out of the
	 * switch, where it would throw. Example: ("customerIdentityNum", false) gives TRUE,
	 * ("customerIdentityNum", true) gives FALSE, and ("invoiceNo", false) gives FALSE.
	 */
	public static final Boolean encryptField(String field, Boolean editFlag) {
		if (field == null || editFlag) {
			return Boolean.FALSE;
		}
		switch (field) {
		case "customerIdentityNum":
            return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Attachments and covers have fixed field sets with no dependence on invoice type; CREATE_TIME
	 * appears in both.
	 */
	public static FpzsViewFieldEnum[] getAttachViewFields() {

		return new FpzsViewFieldEnum[] { ATTACH_NAME,  FILE_EXTENSION, CREATE_TIME, REMARK };
	}
	
	public static FpzsViewFieldEnum[] getCoverViewFields() {

		return new FpzsViewFieldEnum[] { COVER_NO, CREATE_TIME };
	}
	
	/**
	 * Each branch calls equals on a type enum's code with invoiceType as the argument, so a null
	 * invoiceType matches no branch and gets the default list. Transport and boat invoices share
	 * one branch, as do electric ordinary and electric special. The electric branch drops
	 * INVOICE_CODE from the default set. The customs branch shows TOTAL_TAX_AMOUNT instead of
	 * TOTAL_AMOUNT.
	 */
	public static FpzsViewFieldEnum[] getInvoiceViewFields(Long invoiceType) {
		if(InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
			return new FpzsViewFieldEnum[]{ INVOICE_CODE, INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, TIME_GET_ON, TIME_GET_OFF, PLACE,
					MILEAGE };
		} else if(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)){
			return new FpzsViewFieldEnum[]{ PASSENGER_NAME, TRAIN_NUM, TOTAL_AMOUNT, INVOICE_DATE, STATION_GET_ON, STATION_GET_OFF, SEAT_GRADE,
					SEQUENCE_NO };
		} else if(InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)){
			return new FpzsViewFieldEnum[]{ PASSENGER_NAME, TOTAL_AMOUNT ,INVOICE_AMOUNT,AIRPORT_CONSTRUCTION_FEE,FUEL_SURCHARGE, INSURANCE_PREMIUM, OTHER_TOTAL_TAX_AMOUNT, INVOICE_DATE,
					PLACE_OF_DEPARTURE,DESTINATION,CUSTOMER_ID_NO};
		}else if(InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)){
			return new FpzsViewFieldEnum[]{ TOTAL_AMOUNT };
		}
		else if(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)){
			return new FpzsViewFieldEnum[]{INVOICE_NO, INVOICE_DATE, DUE_DATE, CURRENCY_NAME, TOTAL_AMOUNT };
		}
		else if(InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)){
			return new FpzsViewFieldEnum[]{  TOTAL_AMOUNT,  INVOICE_CODE, INVOICE_NO , PLACE};
		} else if(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)){
			return new FpzsViewFieldEnum[]{ TOTAL_AMOUNT, INVOICE_CODE, INVOICE_NO ,INVOICE_DATE,
					STATION_GET_ON, STATION_GET_OFF };
		}else if(InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
			return new FpzsViewFieldEnum[]{ TOTAL_AMOUNT,  INVOICE_CODE, INVOICE_NO ,INVOICE_DATE,TIME, PLACE ,ENTRANCE , EXIT  };
		}else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)){
			return new FpzsViewFieldEnum[]{ TOTAL_AMOUNT, INVOICE_DATE, TAXPAIDPROOF_NO ,BUYER_TAX_NO, TAX_AUTHORITY_NAME };
		}else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)){
			return new FpzsViewFieldEnum[]{ TOTAL_TAX_AMOUNT, CUSTOM_DECLARATION_NO, INVOICE_DATE, DEPT_NAME, SECOND_DEPT_NAME };
		}else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)){
			return new FpzsViewFieldEnum[]{ TOTAL_AMOUNT,NUMBER };
		}else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)){
			return new FpzsViewFieldEnum[]{TOTAL_AMOUNT,INVOICE_CODE,INVOICE_NO,INVOICE_DATE,INVOICING_PARTY_CODE,INVOICING_PARTY_NAME,PAYER_PARTY_CODE,PAYER_PARTY_NAME};
		}else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)){
			return new FpzsViewFieldEnum[]{INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, SALER_NAME, SALER_TAX_NO};
		}
		// Any code not matched above, including null, gets code, number, total, date, seller name
		// and seller tax number.
		return new FpzsViewFieldEnum[] { INVOICE_CODE, INVOICE_NO, TOTAL_AMOUNT, INVOICE_DATE, SALER_NAME,
				SALER_TAX_NO };
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public Class getClazz() {
		return clazz;
	}

}
