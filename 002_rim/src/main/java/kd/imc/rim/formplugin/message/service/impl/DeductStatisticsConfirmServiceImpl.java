/*
 * Confirms the current statistics table for an open API request through the tax number's deduction
 * channel. The request data is parsed and checked, and the channel is picked from the tax number's
 * deduction type and the org of the current request context. Local state changes only when the
 * confirmation succeeds: the deduction status and a statistics log row are written. The channel's
 * reply goes back through convertApiResult whether it succeeded or failed.
 */
package kd.imc.rim.formplugin.message.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.OpenApiService;

/**
 * 确认统计表：确认成功时记本地抵扣状态（同步时为"2"）与统计日志（操作"8"），同报文 statisticConfirm。
 */
public class DeductStatisticsConfirmServiceImpl implements OpenApiService {

    @Override
    public ApiResult doBusiness(RequestVo requestVo) {
        JSONObject param = JSON.parseObject(requestVo.getData());
        checkParam(param);
        String taxNo = param.getString("taxNo");
        String asyncFlag = param.getString("asyncFlag");
        Long orgId = RequestContext.get().getOrgId();
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(getAuthType(taxNo), orgId);
        JSONObject result = deductService.confirmStatisticTable(param);
        if (ResultContant.isSuccess(result)) {
            // With asyncFlag "1" the local deduction status is left untouched. Any other value,
            // including a missing flag, counts as synchronous and sets it to "2".
            if (!"1".equals(asyncFlag)) {
                DeductStatisticsService.updateDeduction(taxNo, "2");
            }
            JSONObject data = result.getJSONObject("data");
            // The channel may omit data or these ids. A random task number and a batch number
            // derived from the tax number are used instead, so the log row always has both.
            String taskNo = data != null && data.getString("taskNo") != null ? data.getString("taskNo") : UUID.randomUUID();
            String batchNo = data != null && data.getString("batchNo") != null ? data.getString("batchNo") : UUID.getBatchNoByTaxNo(taxNo);
            // The log status argument is "3" when asyncFlag is "1", and "1" otherwise.
            DeductStatisticsService.inserSelectLog(taskNo, batchNo, taxNo, orgId, "8", DeductionConstant.getSkssq(taxNo),
                    "1".equals(asyncFlag) ? "3" : "1", asyncFlag, result, "3");
        }
        return convertApiResult(result, requestVo);
    }
}
