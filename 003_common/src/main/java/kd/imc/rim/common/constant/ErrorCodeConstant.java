/*
 * Holds the platform ErrorCode values used in receipt handling, each built from a fixed string
 * code and a message returned by a paired static getMsg method. Classes that implement the
 * interface inherit the constants, but Java does not inherit static interface methods, so the
 * getters must be called as ErrorCodeConstant.getMsgX(). These codes follow their own numbering
 * and differ from ErrorType for the same meaning: a null parameter is "0010" here but "2001"
 * there.
 */
package kd.imc.rim.common.constant;

import kd.bos.exception.ErrorCode;

/**
 * Fields are implicitly public static final and are set in textual order. Because they call static
 * methods, a field may use a method declared below it, as EXPENSE_VOUCH_ID_NULL does.
 */
public interface ErrorCodeConstant {
	static String getMsgSUCCESS() {
		return "成功";
	}

	ErrorCode SUCCESS = new ErrorCode("0000", getMsgSUCCESS());
	static String getMsgFAIL() {
		return "失败";
	}

	ErrorCode FAIL = new ErrorCode("9999", getMsgFAIL());
	static String getMsgPARAM_NULL() {
		return "参数为空";
	}

	ErrorCode PARAM_NULL = new ErrorCode("0010", getMsgPARAM_NULL());
	static String getMsgPARAM_ERROR() {
		return "参数错误";
	}

	ErrorCode PARAM_ERROR = new ErrorCode("0011", getMsgPARAM_ERROR());
	static String getMsgNO_ACCESS() {
		return "当前组织没有发票云收票特性分组许可，请联系管理员";
	}

	ErrorCode NO_ACCESS = new ErrorCode("0013", getMsgNO_ACCESS());
	static String getMsgTAX_NO_NULL() {
		return "当前组织未配置税号，请在发票云-基础资料-企业管理中配置";
	}

	ErrorCode TAX_NO_NULL = new ErrorCode("0014", getMsgTAX_NO_NULL());
	static String getMsgHTTP_ERROR() {
		return "http请求失败";
	}

	ErrorCode HTTP_ERROR = new ErrorCode("0015", getMsgHTTP_ERROR());
	/**
	 * http服务请求异常
	 */

	static String getMsgHTTP_URL_ERROR() {
		return "http请求失败";
	}

	ErrorCode HTTP_URL_ERROR = new ErrorCode("0015", getMsgHTTP_URL_ERROR());
	static String getMsgPARAM_FORMAT_ERROR() {
		return "参数格式有误";
	}

	ErrorCode PARAM_FORMAT_ERROR = new ErrorCode("0019", getMsgPARAM_FORMAT_ERROR());
	static String getMsgAWS_COFNIG_ERROR() {
		return "当前组织未配置发票云接口参数，请先配置发票云接口参数";
	}

	ErrorCode AWS_COFNIG_ERROR = new ErrorCode("0030", getMsgAWS_COFNIG_ERROR());
	static String getMsgAWS_AES_ENCRYPT_ERROR() {
		return "请求发票云参数加密失败";
	}

	ErrorCode AWS_AES_ENCRYPT_ERROR = new ErrorCode("0031", getMsgAWS_AES_ENCRYPT_ERROR());
	static String getMsgCOLLECT_EXCEL_FAIL() {
		return "获取excel异步处理结果出错，执行失败";
	}

	ErrorCode COLLECT_EXCEL_FAIL = new ErrorCode("0220", getMsgCOLLECT_EXCEL_FAIL());
	static String getMsgCHECK_ERROR_TYPE() {
		return "查验方式配置有误，请检查进项配置-收票管理配置-识别查验方式配置";
	}

	ErrorCode CHECK_ERROR_TYPE = new ErrorCode("0230", getMsgCHECK_ERROR_TYPE());

	static String getMsgDEDUCT_TEMPLATE_ERROR() {
		return "模板格式有误，请按照下载的excel模板填写";
	}

	ErrorCode DEDUCT_TEMPLATE_ERROR = new ErrorCode("0300", getMsgDEDUCT_TEMPLATE_ERROR());

	static String getMsgEXPENSE_ALL_REPEAT() {
		return "全部重复报销";
	}

	/**
	 * Codes "3002" to "3004" agree with ErrorType only in part: "3002" and "3003" carry the same
	 * texts there, but "3004" stands for a different message in ErrorType.
	 */
	ErrorCode EXPENSE_ALL_REPEAT = new ErrorCode("3002", getMsgEXPENSE_ALL_REPEAT());

	static String getMsgEXPENSE_PART_REPEAT() {
		return "部分重复报销";
	}

	ErrorCode EXPENSE_PART_REPEAT = new ErrorCode("3003", getMsgEXPENSE_PART_REPEAT());
	static String getMsgEXPENSE_ID_NULL() {
		return "报销单ID和流水号集合不能同时为空";
	}

	ErrorCode EXPENSE_ID_NULL = new ErrorCode("3004", getMsgEXPENSE_ID_NULL());

    ErrorCode EXPENSE_VOUCH_ID_NULL = new ErrorCode("3005", getMsgEXPENSE_VOUCH_ID_NULL());

    static String getMsgEXPENSE_VOUCH_ID_NULL() {
        return "凭证ID不能为空";
    }
}
