/*
 * Validates a tax-period change request, forwards it to the DeductService chosen for its tax
 * number and orgId, and converts the JSON reply into an ApiResult.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class ChangeTaxperiodService extends AbstractFpdkService{
    public ChangeTaxperiodService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        // Validation runs first, so bad input throws MsgException before any service is created.
        checkParam(reqObject);
        String taxNo = reqObject.getString("taxNo");
        DeductService deductService = getDeductService(taxNo,reqObject.getLong("orgId"));
        JSONObject resultData = deductService.changeTaxperiod(reqObject);
        return RimApiHelper.convertApiResult(resultData);
    }
    /**
     * taxPeriod must be non-empty and pass the yyyyMM format check; status must be non-empty and
     * be "1" or "2".
     */
    private void checkParam(JSONObject reqObject){
        String taxPeriodStr = reqObject.getString("taxPeriod");
        if (StringUtils.isEmpty(taxPeriodStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "变更后的属期不允许为空");
        }
        if(!DateUtils.matchyyyyMM(taxPeriodStr)){
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format("日期[%s]格式错误,正确格式为:%s", taxPeriodStr, "yyyyMM"));
        }
        String status = reqObject.getString("status");
        // This explicit check is needed because checkValue lets an empty value through.
        if (StringUtils.isEmpty(status)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "status不允许为空");
        }
        checkValue(status,"status",new String[]{"1","2"});
    }
}
