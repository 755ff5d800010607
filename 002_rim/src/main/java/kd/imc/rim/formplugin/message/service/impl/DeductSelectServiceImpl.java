/*
 * Runs an invoice selection (勾选) request. The parameters are validated and then given the current
 * orgId and a deductible mode derived from the two validated flags. They go to gxInvoices on a
 * DeductService chosen by the auth type of the tax number. When that call returns a non-null
 * result, updating the invoice status is handed to a thread pool, and the result is converted to
 * an ApiResult and returned.
 */
package kd.imc.rim.formplugin.message.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.formplugin.message.service.OpenApiService;
import kd.imc.rim.formplugin.message.service.fpdk.GxInvoiceService;

/**
 * 勾选
 */
public class DeductSelectServiceImpl implements OpenApiService {

    @Override
    public ApiResult doBusiness(RequestVo requestVo) {
        JSONObject param = JSON.parseObject(requestVo.getData());
        //参数校验
        checkSelectParam(param);
        String taxNo = param.getString("taxNo");
        String authType = getAuthType(taxNo);
        // orgId comes from the request context and is written into param before the deduction
        // call, so both gxInvoices and the later status update read it.
        param.put("orgId", RequestContext.get().getOrgId());
        // deductionPurpose and authenticateFlag have already been limited to "1"/"2" and "0"/"1",
        // so only those pairs reach getDeductibleMode.
        String deductibleMode = DeductionConstant.getDeductibleMode(param.getString("deductionPurpose"), param.getString("authenticateFlag"));
        param.put("deductibleMode", deductibleMode);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(authType, RequestContext.get().getOrgId());
        JSONObject resultJson = deductService.gxInvoices(param);
        // A null result skips the status update; convertApiResult still receives it and builds the
        // response.
        if (resultJson != null) {
            GxInvoiceService gxInvoiceService = new GxInvoiceService();
            // The pooled task gets the same param and resultJson objects that are passed on to
            // convertApiResult below.
            ThreadPools.executeOnceIncludeRequestContext("SelectAuthService.invoiceSelect",
                    () -> gxInvoiceService.asyncUpdateInvoiceStatus(param, resultJson));
        }
        //函数中统一包装错误
        return convertApiResult(resultJson, requestVo);
    }

    /**
     * Validation rules, checked after checkParam: deductionPurpose must be "1" or "2",
     * authenticateFlag must be "0" or "1", and invoices must be a non-empty array. Any failure
     * throws MsgException with PARAM_ERROR.
     */
    private void checkSelectParam(JSONObject param) {
        checkParam(param);
        String deductionPurpose = param.getString("deductionPurpose");
        if (StringUtils.isEmpty(deductionPurpose)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "抵扣类型不能为空");
        } else if (!"1".equals(deductionPurpose) && !"2".equals(deductionPurpose)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "抵扣类型传入数据有误");
        }
        String authenticateFlag = param.getString("authenticateFlag");
        if (StringUtils.isEmpty(authenticateFlag)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "勾选标志不能为空");
        } else if (!"0".equals(authenticateFlag) && !"1".equals(authenticateFlag)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "勾选标志传入数据有误");
        }
        JSONArray invoices = param.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "发票数组不能为空");
        }
    }
}
