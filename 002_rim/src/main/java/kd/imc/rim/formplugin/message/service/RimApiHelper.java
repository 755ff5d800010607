/*
 * Static helpers shared by the message services: decrypting a request's data with a business
 * system's settings, checking a request's required fields, and turning a service's result map into
 * an ApiResult whose success depends on its error code.
 */
package kd.imc.rim.formplugin.message.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.BusinessSystemService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;

public class RimApiHelper {

	private static Log LOGGER = LogFactory.getLog(RimApiHelper.class);

	/**
	 * Replaces the request's data with the decrypted text and returns the same businessSys
	 * unchanged. Both a thrown exception and an empty decryption result become a MsgException with
	 * PARAM_ERROR.
	 */
	public static DynamicObject decryptData(RequestVo requestVo, DynamicObject businessSys) {
		String businessData;
		try {
			businessData = BusinessSystemService.getDecryptData(businessSys, 1, requestVo.getData());
		} catch (Exception e) {
			LOGGER.error("openApi数据加解密失败", e);
			throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "数据解密失败，请核对数据加密方式");
		}
		if (StringUtils.isEmpty(businessData)) {
			throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "数据解密失败，请核对数据加密方式");
		}
		requestVo.setData(businessData);
		return businessSys;
	}

	/**
	 * Fields are checked in this order: the request itself, interfaceCode, businessSystemCode,
	 * then data. The first missing one returns a failure naming it; otherwise the result is a
	 * success with an empty message.
	 */
	public static ApiResult apiCommonCheckValid(RequestVo requestVo) {
		if (null == requestVo) {
			return ApiResult.fail("传入参数无效，请核对!", ErrorType.PARAM_ERROR.getCode());
		}
		if (StringUtils.isEmpty(requestVo.getInterfaceCode())) {
			return ApiResult.fail("接口参数interfaceCode未传入值", ErrorType.PARAM_ERROR.getCode());
		}
		if (StringUtils.isEmpty(requestVo.getBusinessSystemCode())) {
			return ApiResult.fail("接口参数businessSystemCode未传入值", ErrorType.PARAM_ERROR.getCode());
		}
		if (StringUtils.isEmpty(requestVo.getData())) {
			return ApiResult.fail("接口参数data未传入值", ErrorType.PARAM_ERROR.getCode());
		}
		return ApiResult.success("");
	}

	public static ApiResult convertApiResult(Map<String, Object> result) {
		return convertApiResult(result, "");
	}

	/**
	 * A null or empty map gives a failure whose message starts with reqName, for example
	 * "税局登录接口返回异常，请稍后再试。". Otherwise errcode and description are copied over, and success is true
	 * only when errcode equals the SUCCESS code.
	 */
	public static ApiResult convertApiResult(Map<String, Object> result, String reqName) {
		if (ObjectUtils.isEmpty(result)) {
			return ApiResult.fail(String.format("%s接口返回异常，请稍后再试。", reqName), ErrorType.PARAM_ERROR.getCode());
		}
		ApiResult apiResult = new ApiResult();
		apiResult.setErrorCode((String) result.get("errcode"));
		apiResult.setMessage((String) result.get("description"));
		if (null != result.get("data")) {
			apiResult.setData(result.get("data"));
		}
		apiResult.setSuccess(ErrorType.SUCCESS.getCode().equals(apiResult.getErrorCode()));
		return apiResult;
	}
}
