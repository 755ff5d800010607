/*
 * Queries the deduction statistics table history for one tax period. After checkParam, the tax
 * number picks the auth type. taxPeriod must be present, match yyyyMM and parse as a date, and
 * each failure returns a parameter-error ApiResult. Only then is a DeductService created and
 * queried with the tax number and the unchanged period string, and its result is converted to the
 * response.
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
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.message.service.OpenApiService;

/**
 * 汇总表历史查询
 */
public class DeductStatisticsHisQueryServiceImpl implements OpenApiService {

    @Override
    public ApiResult doBusiness(RequestVo requestVo) {
        JSONObject param = JSON.parseObject(requestVo.getData());
        checkParam(param);
        String taxNo = param.getString("taxNo");
        String authType = getAuthType(taxNo);
        String taxPeriod = param.getString("taxPeriod");
        // There are three checks in order. An empty taxPeriod fails first. Text that does not
        // match yyyyMM fails with a message naming the value and the expected format. Text that
        // matches but does not parse returns the exception's message.
        if (StringUtils.isEmpty(taxPeriod)) {
            return ApiResult.fail("查询属期不能为空", ErrorType.PARAM_ERROR.getCode());
        } else if (!DateUtils.matchyyyyMM(taxPeriod)) {
            return ApiResult.fail(String.format("日期[%s]格式错误,正确格式为:%s", taxPeriod, "yyyyMM"), ErrorType.PARAM_ERROR.getCode());
        } else {
            try {
                DateUtils.stringToDate(taxPeriod, "yyyyMM");
            } catch (Exception e) {
                return ApiResult.fail(e.getMessage(), ErrorType.PARAM_ERROR.getCode());
            }
        }
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(authType, RequestContext.get().getOrgId());
        // The period is passed on as the original string, not as the Date parsed above.
        JSONObject statisticTable = deductService.queryHistoryStatisticsTable(taxNo, taxPeriod);
        return convertApiResult(statisticTable, requestVo);
    }
}
