/*
 * Fetches the current deduction-selection invoices for a tax number from the Lq channel. When any
 * come back, it creates one new header log for them and stages them. The log passed in only
 * supplies the begin date and is not changed or saved.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.utils.UUID;

/**
 * 乐企（dkType 5）表头下载：乐企没有增量表头接口，表头为当期抵扣勾选处理结果中的发票（quereyCurrDeductInvoices，含海关缴款书，
 * 已按页取全），一个日志记入台账和暂存发票
 */
public class LqHeaderInvoiceDownServiceImpl extends InvoiceDownService {

    @Override
    public JSONObject invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo) {
        // The off switch is checked first, so a closed channel never builds a service or calls
        // out.
        if (checkOffFlag("5")) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "下载已配置关闭,请重新配置");
        }
        // An org of 0 falls back to the request context's org.
        if (orgId == 0) orgId = requestContext.getOrgId();
        LqDeductService deductService = (LqDeductService) DeductServiceFactory.newInstanceForDeduct("5", orgId);
        JSONObject resultJson = deductService.quereyCurrDeductInvoices(taxNo);
        if (!ResultContant.isSuccess(resultJson)) {
            // A null channel result becomes 0202; any other failure is returned unchanged.
            return resultJson == null ? ResultContant.createJSONObject("0202", "表头下载失败") : resultJson;
        }
        JSONArray invoices = resultJson.getJSONArray("data");
        // With no invoices, no log is created at all.
        if (!CollectionUtils.isEmpty(invoices)) {
            // The batch number is new on each call, the task number comes from the tax number,
            // total_num is the invoice count and the sync type is 1.
            DynamicObject syncLog = getDownLogDynamicObject(getDownBatchNo(), UUID.getBatchNoByTaxNo(taxNo), orgId, taxNo,
                    invoices.size(), "1");
            insertHeaderSyncAccount(syncLog, downInit.getDate("begin"), invoices);
        }
        return resultJson;
    }
}
