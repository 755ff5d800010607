package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * The channel of the tax number logs in with the request (taxNo, and the account when given).
 */
public class TaxLoginService extends AbstractFpdkService {
    public TaxLoginService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        JSONObject loginResult = deductService.login(reqObject);
        return RimApiHelper.convertApiResult(loginResult, "税局登录");
    }
}
