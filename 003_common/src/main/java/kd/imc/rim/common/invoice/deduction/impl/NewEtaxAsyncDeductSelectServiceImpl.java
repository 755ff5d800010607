/*
 * Rebuilds the select request from the log. It takes the inherited query parameters, adds the
 * log's operate type as deductibleMode, and adds the pool invoices that carry the log's batch
 * number and buyer tax number, converted by toSelectInvoices. The request is then sent through
 * NewEtaxDeductService.gxInvoices, and that reply is passed to updateSelectResult.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 数电税局异步勾选：异步请求当时未调用税局，查询结果时再按勾选日志（批次号下的发票池发票、抵扣方式、单据类型）同步勾选，
 * 以勾选结果更新日志与发票
 */
public class NewEtaxAsyncDeductSelectServiceImpl extends AsyncDeductSelectService {

    @Override
    public void querySelectResult(DynamicObject selectLog) {
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        JSONObject param = getQueryParam(selectLog);
        param.put("deductibleMode", selectLog.getString("operate_type"));
        QFilter filter = new QFilter("select_batch_no", "=", selectLog.getString("batch_no"))
                .and("buyer_tax_no", "=", selectLog.getString("tax_no"));
        DynamicObject[] rows = BusinessDataServiceHelper.load(DeductInvoiceOperateService.INVOICE_ENTITY,
                "invoice_code,invoice_no,invoice_date,invoice_type,not_deductible_type", filter.toArray());
        // The second argument is true only when billType is "1".
        param.put("invoices", ReadyDeductConfirmService.toSelectInvoices(rows, "1".equals(param.getString("billType"))));
        updateSelectResult(selectLog, new NewEtaxDeductService(orgId).gxInvoices(param));
    }
}
