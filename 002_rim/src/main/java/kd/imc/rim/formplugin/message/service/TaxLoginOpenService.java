/*
 * Logs in to the tax bureau for the tax number in the request. It first checks that a taxNo is
 * given, then finds the org by orgNumber or taxNo and picks a deduction service for that tax
 * number's deduction type and org. The login result is then converted into an ApiResult labelled
 * "税局登录".
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.TenantUtils;

public class TaxLoginOpenService extends AbstractMessageServie {


    @Override
    public ApiResult doBusiness(Object reqObject) {
        JSONObject param = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        if (param == null) {
            return ApiResult.fail(ErrorType.EMPTY_PARAM.getName(), ErrorType.EMPTY_PARAM.getCode());
        }
        String taxNo = param.getString("taxNo");
        if(StringUtils.isEmpty(taxNo)){
            return ApiResult.fail("税号不能为空", ErrorType.EMPTY_PARAM.getCode());
        }
        String dkType = DeductionConstant.getDkType(taxNo);
        // A result of zero or less means no org was found, so the current request context's org is
        // used instead.
        Long orgId = TenantUtils.getOrgByNumberOrTaxNo(param.getString("orgNumber"), taxNo);
        if (orgId <= 0) {
            orgId = RequestContext.get().getOrgId();
        }
        param.put("orgId", orgId);
        // 登录
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
        JSONObject loginResult = deductService.login(taxNo);
        // The login JSON is passed on as a map, so its errcode decides whether the API result
        // counts as a success.
        return RimApiHelper.convertApiResult(loginResult, "税局登录");
    }

}
