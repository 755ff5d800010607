/*
 * Confirms the deduction statistics table through the DeductService for the tax number, after
 * checking that asyncFlag is empty, "0" or "1".
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class GxConfirmService extends AbstractFpdkService{
    public GxConfirmService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        String asyncFlag = reqObject.getString("asyncFlag");
        checkValue(asyncFlag,"asyncFlag");
        DeductService deductService = getDeductService(taxNo,reqObject.getLong("orgId"));
        JSONObject returnJson = deductService.confirmStatisticTable(reqObject);
        // A failed reply changes nothing. On success, a synchronous call (asyncFlag not "1") sets
        // local deduction status to "2", and every success is logged with code "8" together with
        // the request's password.
        if(ResultContant.isSuccess(returnJson)){
            if (!"1".equals(asyncFlag)) {
                DeductStatisticsService.updateDeduction(taxNo, "2");
            }
            String taskNo = getTaskNo(returnJson);
            String batchNo = getBatchNo(returnJson, taxNo);
            DeductStatisticsService.inserSelectLog(taskNo, batchNo, taxNo,reqObject.getLong("orgId"), "8", DeductionConstant.getSkssq(taxNo),
                    getHandleStatus(asyncFlag), asyncFlag, returnJson, "3", reqObject.getString("password"));
        }
        return RimApiHelper.convertApiResult(returnJson, "确认统计表");
    }
}
