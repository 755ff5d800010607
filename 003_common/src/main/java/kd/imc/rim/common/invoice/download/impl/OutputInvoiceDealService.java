/*
 * Upserts each downloaded output invoice into rim_output_invoice, keyed by invoice code and
 * number, with one load and one save per invoice.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.download.InvoiceDealService;

/**
 * 销项发票（进项以外的数据类型）入销项发票表 rim_output_invoice：发票代码、号码相同的行已有时更新该行，否则新增；销方税号缺省为
 * 下载的税号
 */
public class OutputInvoiceDealService extends InvoiceDealService {

    public static final String OUTPUT_INVOICE_ENTITY = "rim_output_invoice";

    public OutputInvoiceDealService(RequestContext requestContext, List<Object> ids) {
        super(requestContext, ids);
    }

    @Override
    protected void saveInvoice(RequestContext rc, Long orgId, String taxNo, JSONObject invoice) {
        // A missing code is treated as an empty string in both the lookup and the stored row, so
        // repeated downloads of a code-less invoice match the same row.
        String invoiceCode = invoice.getString("invoiceCode") == null ? "" : invoice.getString("invoiceCode");
        // Only id is loaded. The fields set below then overwrite the matching row or fill a new
        // one.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(OUTPUT_INVOICE_ENTITY, "id", new QFilter[]{
                new QFilter("invoice_code", "=", invoiceCode),
                new QFilter("invoice_no", "=", invoice.getString("invoiceNo"))});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(OUTPUT_INVOICE_ENTITY);
        }
        // Every field is rewritten on update, so a later download replaces all values, including
        // nulls for missing keys.
        row.set("org", orgId);
        row.set("invoice_code", invoiceCode);
        row.set("invoice_no", invoice.getString("invoiceNo"));
        // The downloaded type code is mapped to the local invoice type through
        // InputInvoiceTypeEnum.
        row.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
        row.set("invoice_date", invoice.getDate("invoiceDate"));
        // The seller tax number defaults to the download's tax number only when the invoice has
        // none.
        row.set("saler_tax_no", invoice.getString("salerTaxNo") == null ? taxNo : invoice.getString("salerTaxNo"));
        row.set("saler_name", invoice.getString("salerName"));
        row.set("buyer_tax_no", invoice.getString("buyerTaxNo"));
        row.set("buyer_name", invoice.getString("buyerName"));
        row.set("invoice_amount", invoice.getBigDecimal("invoiceAmount"));
        row.set("total_tax_amount", invoice.getBigDecimal("totalTaxAmount"));
        row.set("total_amount", invoice.getBigDecimal("totalAmount"));
        row.set("invoice_status", invoice.getString("invoiceStatus"));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
