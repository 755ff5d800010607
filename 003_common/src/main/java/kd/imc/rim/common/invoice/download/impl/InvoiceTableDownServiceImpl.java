/*
 * Finishes an asynchronous header download for one log. Only a log still in handling state is
 * processed. The stored request is resolved through AsyncInvoiceDownQueryServiceImpl, and any
 * invoices returned are staged against that same log.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.AsyncInvoiceDownQueryServiceImpl;
import kd.imc.rim.common.invoice.download.InvoiceDownService;

/**
 * 开放接口发票表头的异步下载（日志 inout 3）：InvoiceTableDownService 记下的申请中（gov_status 6）日志，按日志中的下载请求
 * （json_tag）下载，结果记在日志上（同异步结果查询 AsyncInvoiceDownQueryServiceImpl），下载到的发票记入台账和暂存发票
 */
public class InvoiceTableDownServiceImpl extends InvoiceDownService {

    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        // Any other gov_status is rejected without touching or saving the log.
        if (!InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING.equals(downLog.getString("gov_status"))) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "请选择可下载的批次");
        }
        JSONObject resultJson = new AsyncInvoiceDownQueryServiceImpl().getResult(downLog);
        // Invoices are read only from a successful result. On failure the result is returned as
        // is, and this method saves nothing.
        JSONArray invoices = ResultContant.isSuccess(resultJson) ? resultJson.getJSONArray("data") : null;
        if (!CollectionUtils.isEmpty(invoices)) {
            // Passing null as the start date keeps the log's invoice_startdate; the helper marks
            // the log header-success and saves it.
            insertHeaderSyncAccount(downLog, null, invoices);
        }
        return resultJson;
    }
}
