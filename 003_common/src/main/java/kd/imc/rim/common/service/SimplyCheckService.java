/*
 * Runs one invoice check through AwsFpyService and wraps the outcome in a CheckResult.
 * checkInvoice returns early with fixed codes when there is nothing to send or nothing comes back.
 * Otherwise it copies the returned code and description. Only on success with a data object does
 * it translate the invoice type code and convert the data into an entity through ConvertFieldUtil.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * 发票查验：经发票云查验接口（api key "invoice_check"），请求为查验参数的JSON、查询参数 taxNo（购方税号），
 * 返回 {errcode, description, data: 查验得到的发票（invoiceType 为发票云票种代码）}，"0000"为查验成功。
 */
public class SimplyCheckService {

    private static final String CHECK_API = "invoice_check";

    /**
     * orgId 为空或0时用当前组织的发票云接口。成功时 data 为查验结果转成的发票实体；失败时 errcode 为发票云的错误码，
     * description 取 CheckContant 的说明，没有时取发票云的描述。没有查验参数为"1008"，发票云无返回为"0301"。
     */
    public static CheckResult checkInvoice(CheckParam checkParam, Long orgId, String taxNo) {
        CheckResult result = new CheckResult();
        if (checkParam == null) {
            return result(result, "1008", CheckContant.getCheckResultDesc("1008"));
        }
        Long org = orgId == null || orgId == 0L ? RequestContext.get().getOrgId() : orgId;
        JSONObject reply = AwsFpyService.newInstance().postAppJson(CHECK_API, org, checkParam,
                Collections.singletonMap("taxNo", taxNo == null ? "" : taxNo));
        if (reply == null) {
            return result(result, "0301", CheckContant.getCheckResultDesc("0301"));
        }
        String errcode = reply.getString(ResultContant.CODE);
        String desc = CheckContant.getCheckResultDesc(errcode);
        // The description is set even on success, and CheckContant's text replaces the reply's own
        // description whenever CheckContant has one.
        result(result, errcode, StringUtils.isEmpty(desc) ? reply.getString(ResultContant.DESCRIPTION) : desc);
        JSONObject invoice = reply.getJSONObject(ResultContant.DATA);
        if (ResultContant.isSuccess(reply) && invoice != null) {
            // The reply's type code is replaced in place before conversion, because getEntityClass
            // reads invoiceType to choose between ElectricInvoice and OrdinaryInvoice.
            invoice.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
            result.setData(ConvertFieldUtil.convertCheckEntity(invoice, "items"));
        }
        return result;
    }

    /**
     * Sets both fields and returns the same object, so each early exit can return it in one line.
     */
    private static CheckResult result(CheckResult result, String errcode, String description) {
        result.setErrcode(errcode);
        result.setDescription(description);
        return result;
    }
}
