/*
 * Creates or cancels a deduction statistics table, depending on operateType. The request is parsed
 * and checked, and a DeductService is chosen from the auth type of the tax number. Then "1" calls
 * createStatisticTable and "0" calls cancelStatisticTable. An empty or any other value returns a
 * parameter-error failure without calling the service, and a service result is converted through
 * convertApiResult.
 */
package kd.imc.rim.formplugin.message.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.formplugin.message.service.OpenApiService;

/**
 * 创建汇总表
 * 或 作废汇总表
 */
public class DeductStatisticsCreateServiceImpl implements OpenApiService {
    @Override
    public ApiResult doBusiness(RequestVo requestVo) {
        JSONObject param = JSON.parseObject(requestVo.getData());
        checkParam(param);
        String taxNo = param.getString("taxNo");
        String authType = getAuthType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(authType, RequestContext.get().getOrgId());
        String operateType = param.getString("operateType");
        // An empty operateType is reported through a failed ApiResult, not by throwing
        // MsgException.
        if (StringUtils.isEmpty(operateType)) {
            return ApiResult.fail("操作类型不能为空", ErrorType.PARAM_ERROR.getCode());
        }
        JSONObject statisticTable = null;
        if ("1".equals(operateType)) {
            //生成汇总表
            statisticTable = deductService.createStatisticTable(param);
        } else if ("0".equals(operateType)) {
            //撤销汇总表
            statisticTable = deductService.cancelStatisticTable(param);
        } else {
            return ApiResult.fail("操作类型错误", ErrorType.PARAM_ERROR.getCode());
        }
        // statisticTable comes from whichever service call ran; convertApiResult turns it into the
        // response.
        return convertApiResult(statisticTable, requestVo);
    }
}
