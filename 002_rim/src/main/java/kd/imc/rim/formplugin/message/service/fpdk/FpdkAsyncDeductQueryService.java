/*
 * Serves the four asynchronous result-query types by choosing the matching query implementation
 * from the construction type and converting its reply into an ApiResult.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class FpdkAsyncDeductQueryService extends AbstractFpdkService{
    public FpdkAsyncDeductQueryService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        AsyncDeductQueryService queryService = getAsyncDeductQueryService(this.type);
        // Reached only when the class is constructed directly with another type, because
        // newInstance builds it only for the four mapped types.
        if (queryService == null) {
            return ApiResult.fail("interfaceCode错误",ErrorType.PARAM_NULL.getCode());
        }

        return RimApiHelper.convertApiResult(queryService.queryAsyncResult(reqJson));

    }
}
