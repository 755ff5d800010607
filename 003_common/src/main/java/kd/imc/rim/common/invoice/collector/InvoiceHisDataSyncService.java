/*
 * Walks the invoice array in order, rewriting each cloud record as a local invoice JSON and
 * passing it to one shared InvoiceCollectService, so each element becomes one save. A null array
 * saves nothing.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.UUID;

/**
 * 同步发票云的历史发票：发票云发票（query_invoice 的 data，发票类型为发票云类型编码）转为发票实体，记为该组织、该请求用户
 * 采集的发票存入发票池（InvoiceCollectService），发票云的序列号存为 awsSerialNo，发票文件（fileType、xmlUrl）随发票存入。
 */
public class InvoiceHisDataSyncService {

    public static void saveInvoice(Long orgId, RequestContext rc, JSONArray invoices) {
        InvoiceCollectService collectService = new InvoiceCollectService();
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            // A clone, so rewriting invoiceType below leaves the caller's array untouched.
            JSONObject awsInvoice = invoices.getJSONObject(i).clone();
            awsInvoice.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoice.getString("invoiceType")));
            JSONObject invoice = (JSONObject) JSON.toJSON(ConvertFieldUtil.convertCheckEntity(awsInvoice, "items"));
            // A fresh local serial. For a row that already exists, saveInvoice keeps the stored
            // serial_no, so a repeated sync does not change it. The cloud serial is kept
            // separately in awsSerialNo.
            invoice.put("serialNo", UUID.randomUUID());
            invoice.put("awsSerialNo", awsInvoice.getString("serialNo"));
            invoice.put("xmlUrl", awsInvoice.getString("xmlUrl"));
            invoice.put("fileType", awsInvoice.getString("fileType"));
            invoice.put("orgId", orgId);
            invoice.put("rimUser", Long.valueOf(rc.getUserId()));
            // With null items, saveInvoice takes detail lines from the converted invoice's own
            // items key. With null attachments, it adds no attachments.
            collectService.saveInvoice(invoice, null, null);
        }
    }
}
