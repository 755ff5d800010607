/*
 * Sends a statistics-table query to the deduction channel chosen for the request's tax number and
 * org. The whole request goes to the channel, and its JSON reply is converted into an ApiResult.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * The statistics table of the current period, as DktjbbService does for operateType "2".
 */
public class StatisticQueryService extends AbstractFpdkService {
    public StatisticQueryService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        // If orgId is absent, getLong yields null and choosing the organisation is left to
        // getDeductService.
        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        JSONObject returnResult = deductService.getStatisticTable(reqObject);
        return RimApiHelper.convertApiResult(returnResult);
    }
}
