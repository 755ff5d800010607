/*
 * Handles the deduction statistics table request through the DeductService for the tax number:
 * operateType "2" queries, "1" creates and "0" cancels the table. A successful create or cancel is
 * logged with a task and batch number. A successful synchronous cancel also resets the local
 * deduction status.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class DktjbbService extends AbstractFpdkService{
    private static final String OPERATE_QUERY = "2";//查询抵扣统计表
    private static final String OPERATE_CREATE = "1";//生成抵扣统计表
    private static final String OPERATE_CANCEL = "0";//撤销抵扣统计
    public DktjbbService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        String asyncFlag = reqObject.getString("asyncFlag");
        String operateType = reqObject.getString("operateType");
        if(StringUtils.isEmpty(operateType)){
            return ApiResult.fail("参数有误，operateType不能为空",ErrorType.PARAM_ERROR.getCode());
        }
        // asyncFlag is validated only for create and cancel; a query accepts any value.
        if(!OPERATE_QUERY.equals(operateType)){
            checkValue(asyncFlag,"asyncFlag");
        }
        boolean operateFlag = false;
        JSONObject returnResult;
        DeductService deductService = getDeductService(taxNo,reqObject.getLong("orgId"));
        if (OPERATE_QUERY.equals(operateType)) {//查询统计表
            returnResult = deductService.getStatisticTable(reqObject);
        }  else if (OPERATE_CREATE.equals(operateType)) { //生成抵扣统计表
            operateFlag = true;
            returnResult = deductService.createStatisticTable(reqObject);
        } else if (OPERATE_CANCEL.equals(operateType)) { //撤销抵扣统计
            operateFlag = true;
            returnResult = deductService.cancelStatisticTable(reqObject);
            //撤销成功更新本地抵扣状态
            if (!"1".equals(asyncFlag)) {
                if (ResultContant.isSuccess(returnResult)) {
                    DeductStatisticsService.updateDeduction(taxNo, "1");
                }
            }
        } else {
            return ApiResult.fail("参数有误，operateType的可选值为0,1,2",ErrorType.PARAM_ERROR.getCode());
        }
        // Queries are never logged. A create is logged with code "7" and a cancel with "-7",
        // reusing the reply's taskNo and batchNo when present and generating them otherwise.
        if (operateFlag && ResultContant.isSuccess(returnResult)) {
            String taskNo = getTaskNo(returnResult);
            String batchNo = getBatchNo(returnResult, taxNo);
            DeductStatisticsService.inserSelectLog(taskNo, batchNo, taxNo,reqObject.getLong("orgId"), OPERATE_CREATE.equals(operateType) ? "7" : "-7",
                    DeductionConstant.getSkssq(taxNo), getHandleStatus(asyncFlag), asyncFlag, returnResult, "3");
        }
        return RimApiHelper.convertApiResult(returnResult);
    }
}
