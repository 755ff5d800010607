/*
 * Handles open-API requests in three steps: it validates the three parameters, decrypts data for
 * the calling business system and dispatches by interfaceCode, turning every failure into an
 * ApiResult. A second method looks up the invoices linked to an expense report through two invoice
 * cloud calls.
 */
package kd.imc.rim.formplugin.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.BusinessSystemService;
import kd.imc.rim.common.message.constant.OpenApiInterfaceCodeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.formplugin.message.service.OpenApiService;
import kd.imc.rim.formplugin.message.service.RimApiHelper;
import kd.imc.rim.formplugin.message.service.fpdk.AbstractFpdkService;

/**
 * 收票开放接口入口：参数 interfaceCode、businessSystemCode、data（按业务系统 invsm_app_access_config 的加密方式加密的业务报文）。
 * interfaceCode 为 OpenApiInterfaceCodeEnum 的编码时交给其实现类，为抵扣报文类型（AbstractFpdkService，如 taxLogin）时交给该报文服务。
 */
public class InputService implements IBillWebApiPlugin {

    private static Log LOGGER = LogFactory.getLog(InputService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        RequestVo requestVo = new RequestVo();
        requestVo.setInterfaceCode((String) params.get("interfaceCode"));
        requestVo.setBusinessSystemCode((String) params.get("businessSystemCode"));
        requestVo.setData((String) params.get("data"));
        // Validation runs before any lookup, and a failing result is returned as it is.
        ApiResult check = RimApiHelper.apiCommonCheckValid(requestVo);
        if (!check.getSuccess()) {
            return check;
        }
        try {
            DynamicObject businessSys = BusinessSystemService.getBusinessSystemByCode(requestVo.getBusinessSystemCode());
            // Decryption runs before dispatch, so both branches read data only after it has run.
            RimApiHelper.decryptData(requestVo, businessSys);
            // The enum is tried first, so a code known to both the enum and the fpdk services goes
            // to the enum implementation.
            OpenApiInterfaceCodeEnum code = OpenApiInterfaceCodeEnum.getInterfaceByCode(requestVo.getInterfaceCode());
            if (code != null) {
                // A new implementation instance per request, built by reflection from the enum's
                // class name through its no-argument constructor; a missing class or constructor
                // lands in the generic catch.
                OpenApiService service = (OpenApiService) Class.forName(code.getImpl()).getDeclaredConstructor().newInstance();
                return service.doBusiness(requestVo);
            }
            AbstractFpdkService fpdkService = AbstractFpdkService.newInstance(requestVo.getInterfaceCode());
            if (fpdkService != null) {
                // Here data is parsed as a JSON object before being passed on.
                return fpdkService.doBusiness(JSON.parseObject(requestVo.getData()));
            }
            // Neither lookup matched, which is reported as a parameter error.
            return ApiResult.fail("interfaceCode错误", ErrorType.PARAM_ERROR.getCode());
        } catch (MsgException e) {
            LOGGER.info("【收票开放接口】" + requestVo.getInterfaceCode() + "失败：" + e.getMessage());
            return ApiResult.fail(e.getMessage(), e.getErrorCode());
        } catch (Exception e) {
            LOGGER.error("【收票开放接口】" + requestVo.getInterfaceCode() + "失败：", e);
            return ApiResult.fail(e.getMessage(), ErrorType.FAIL.getCode());
        }
    }

    /**
     * 报销单关联的发票：向发票云查询报销单（msg_getInvoiceByExpense_id）的发票流水号，再取这些发票（query_invoice），
     * 用当前组织的发票云接口参数。返回 {errcode, description, data: 发票数组}。
     *
     * @param param expenseId 报销单 id，entityId 单据类型
     */
    public Map<String, Object> queryInvoiceByExpense(Map<String, String> param) {
        // The organisation comes from the current request, and its configuration decides whether
        // either remote call is made.
        Long orgId = RequestContext.get().getOrgId();
        AwsFpyService service = AwsFpyService.newInstance("expense_invoice");
        JSONObject config = service.getAwsConfig(orgId);
        if (config == null) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "当前组织未配置发票云接口参数");
        }
        JSONObject expenseParam = new JSONObject();
        expenseParam.put("expenseId", param.get("expenseId"));
        // The expense id is sent encrypted with the configured encrypt_key.
        JSONObject expense = service.postAppJson("msg_getInvoiceByExpense_id", orgId,
                service.encrypt(expenseParam.toJSONString(), config.getString("encrypt_key")), null);
        if (!ResultContant.isSuccess(expense)) {
            // A failing response is passed back to the caller as it is; only a null one is
            // replaced.
            return expense != null ? expense : ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "查询报销单失败");
        }
        JSONArray serialNos = new JSONArray();
        JSONArray invoices = expense.getJSONObject("data").getJSONArray("invoice");
        // The loop guard also covers a response without an invoice array.
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            serialNos.add(invoices.getJSONObject(i).getString("serialNo"));
        }
        if (serialNos.isEmpty()) {
            // With no linked invoices the result is success with an empty array, and the second
            // call is skipped.
            return ResultContant.createSuccessJSONObject(new JSONArray());
        }
        JSONObject invoiceParam = new JSONObject();
        invoiceParam.put("serialNo", serialNos);
        invoiceParam.put("expenseInfo", "1");
        // The serial numbers go out as a JSON array with expenseInfo set to 1, and this body is
        // not passed through service.encrypt.
        JSONObject result = service.postAppJson("query_invoice", orgId, invoiceParam, null);
        return result != null ? result : ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "查询发票失败");
    }
}
