package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * The current tax period of the tax number from its channel (data.skssq yyyyMM on success).
 */
public class DqtjcxService extends AbstractFpdkService {
    public DqtjcxService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        // A channel that fails to answer gives null, which convertApiResult turns into a failure.
        JSONObject resultJson = deductService.queryTaxperiod(taxNo);
        return RimApiHelper.convertApiResult(resultJson, "查询属期");
    }
}
