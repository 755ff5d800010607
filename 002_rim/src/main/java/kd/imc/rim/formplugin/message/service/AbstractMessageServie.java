/*
 * Entry point for cloud invoice web API calls. doCustomService hands the whole params map to the
 * subclass's doBusiness as its Object argument and converts any exception into a failed ApiResult.
 * A subclass can therefore report a business error by throwing MsgException with its own code, and
 * can use successResult for a uniform success reply.
 */
package kd.imc.rim.formplugin.message.service;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 发票云API的web-API插件：doCustomService 调 doBusiness，MsgException 以其编码与信息、其他异常以 FAIL 返回失败结果。
 */
public abstract class AbstractMessageServie implements IBillWebApiPlugin {

    private static Log LOGGER = LogFactory.getLog(AbstractMessageServie.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            return doBusiness(params);
        } catch (MsgException e) {
            // MsgException is an expected business failure, so it is logged at info level and
            // keeps its own error code. Any other exception is logged as an error and answered
            // with the generic FAIL code.
            LOGGER.info("【发票云API】处理失败：", e);
            return ApiResult.fail(e.getMessage(), e.getErrorCode());
        } catch (Exception e) {
            LOGGER.error("【发票云API】处理失败：", e);
            return ApiResult.fail(e.getMessage(), ErrorType.FAIL.getCode());
        }
    }

    public abstract ApiResult doBusiness(Object reqObject);

    /**
     * Builds a success reply whose code is SUCCESS's code and whose message is SUCCESS's name; no
     * data is set on it.
     */
    public ApiResult successResult() {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        return result;
    }
}
