/*
 * Stores each downloaded input invoice in the invoice pool through InvoiceHisDataSyncService, one
 * invoice per call.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.download.InvoiceDealService;

/**
 * 进项发票（数据类型 1、7）入发票池（rim_invoice），购方税号缺省为下载的税号
 */
public class InputInvoiceDealService extends InvoiceDealService {

    public InputInvoiceDealService(RequestContext requestContext, List<Object> ids) {
        super(requestContext, ids);
    }

    @Override
    protected void saveInvoice(RequestContext rc, Long orgId, String taxNo, JSONObject invoice) {
        // The download's tax number is filled in only when the invoice carries no buyer tax
        // number; an existing one is kept.
        invoice.putIfAbsent("buyerTaxNo", taxNo);
        JSONArray invoices = new JSONArray();
        // The single invoice is wrapped in an array because the pool save takes a batch.
        invoices.add(invoice);
        InvoiceHisDataSyncService.saveInvoice(orgId, rc, invoices);
    }
}
