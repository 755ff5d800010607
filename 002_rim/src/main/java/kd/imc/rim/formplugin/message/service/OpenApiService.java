package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.constant.OpenApiInterfaceCodeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;

/**
 * An open API job, named by an interface code of OpenApiInterfaceCodeEnum. doBusiness gets the
 * request with its data already decrypted.
 */
public interface OpenApiService {

    ApiResult doBusiness(RequestVo requestVo);

    /**
     * The same checks as AbstractFpdkService.doBusiness: an empty request throws PARAM_NULL, an
     * empty tax number and one longer than 20 characters throw PARAM_ERROR.
     */
    default void checkParam(JSONObject param) {
        if (ObjectUtils.isEmpty(param)) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String taxNo = param.getString("taxNo");
        if (StringUtils.isEmpty(taxNo)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "税号不能为空");
        }
        if (taxNo.length() > 20) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "税号不合规,请检查");
        }
    }

    /**
     * The deduction channel of the tax number.
     */
    default String getAuthType(String taxNo) {
        return DeductionConstant.getDkType(taxNo);
    }

    /**
     * The result's data goes into the ApiResult unchanged; the interface name heads the message
     * of an empty result.
     */
    default ApiResult convertApiResult(JSONObject result, RequestVo requestVo) {
        OpenApiInterfaceCodeEnum code = OpenApiInterfaceCodeEnum.getInterfaceByCode(requestVo.getInterfaceCode());
        return RimApiHelper.convertApiResult(result, code == null ? "" : code.getDesc());
    }
}
