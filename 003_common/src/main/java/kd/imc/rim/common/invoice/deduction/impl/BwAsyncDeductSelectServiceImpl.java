/*
 * Builds one query parameter from the log. Loads the invoice pool rows whose select batch number
 * and buyer tax number match the log, then queries the channel once for each row by invoice code
 * and number. The success, fail and handling arrays of each reply are appended to one accumulated
 * success result. That result is passed to the inherited updateSelectResult. The same param object
 * is reused, and its code and number are overwritten for each invoice.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 百望异步勾选结果查询：百望按发票逐张返回勾选处理结果，对勾选日志批次号（百望任务号）下的发票（发票池中勾选批次号为该批次号的发票）
 * 逐张查询，合并成功、失败、处理中的发票后更新日志与发票；有一张查询失败时以该失败结果更新日志
 */
public class BwAsyncDeductSelectServiceImpl extends AsyncDeductSelectService {

    @Override
    public void querySelectResult(DynamicObject selectLog) {
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        BwDeductService bwDeductService = new BwDeductService(orgId);
        JSONObject param = getQueryParam(selectLog);
        QFilter filter = new QFilter("select_batch_no", "=", selectLog.getString("batch_no"))
                .and("buyer_tax_no", "=", selectLog.getString("tax_no"));
        DynamicObject[] invoices = BusinessDataServiceHelper.load(DeductInvoiceOperateService.INVOICE_ENTITY,
                "invoice_code,invoice_no", filter.toArray());
        JSONObject data = new JSONObject();
        // The three arrays are created before the loop so that every addAll has a target, and a
        // batch with no pool invoices still ends as a success with three empty lists.
        String[] lists = {"success", "fail", "handling"};
        for (String list : lists) {
            data.put(list, new JSONArray());
        }
        JSONObject result = ResultContant.createSuccessJSONObject(data);
        for (DynamicObject invoice : invoices) {
            param.put("invoiceCode", invoice.getString("invoice_code"));
            param.put("invoiceNo", invoice.getString("invoice_no"));
            JSONObject invoiceResult = bwDeductService.gxInvoicesQuery(param);
            // The first failed or data-less reply replaces the accumulated result and stops the
            // loop, so the lists already merged for earlier invoices are dropped and later
            // invoices are not queried.
            if (!ResultContant.isSuccess(invoiceResult) || invoiceResult.getJSONObject("data") == null) {
                result = invoiceResult;
                break;
            }
            for (String list : lists) {
                data.getJSONArray(list).addAll(invoiceResult.getJSONObject("data").getJSONArray(list));
            }
        }
        updateSelectResult(selectLog, result);
    }
}
