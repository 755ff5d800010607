/*
 * Answers an asynchronous invoice-download task query from the rim_down_log row matching the task
 * number and tax number. queryAsyncResult validates the paging parameters and holds a distributed
 * lock per tax number and task. It then loads the log, passes it to getResult and pages the
 * result. getResult returns the stored result when one exists and the task is not in the handling
 * status. Otherwise it replays the stored download request on the tax number's channel, records
 * status, count, description and result on the log, and saves it. Later queries of that task then
 * read the saved result.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ListUtils;

/**
 * 发票下载异步结果查询（invoiceDownQuery）：异步下载任务记在下载日志（rim_down_log，任务号 taskno）中，申请中（gov_status 6）的
 * 任务在查询时按日志中的下载请求（json_tag）执行延后的下载，结果存于日志；结果按页返回 data{invoicesData[], pageNo, pageSize,
 * totalElement}
 */
public class AsyncInvoiceDownQueryServiceImpl extends AsyncDeductQueryService {

    /**
     * getResult reads and writes only these fields on the loaded log, so a field it starts using
     * must be added here.
     */
    private static final String DOWN_LOG_FIELDS = "batch_no,taskno,org,tax_no,total_num,gov_status,json_tag,description,result_json_tag,modifytime";

    @Override
    public JSONObject queryAsyncResult(JSONObject param) {
        checkParam(param);
        checkPageNo(param);
        checkPageSize(param);
        String taxNo = param.getString("taxNo");
        String taskNo = param.getString("taskNo");
        // The lock spans the lookup, any deferred download and the save, so two concurrent queries
        // of one task cannot both run the download. The second one gets the handling answer at
        // once instead of waiting.
        try (DLock lock = DLock.create(LOCK_KEY + taxNo + taskNo, "异步数据查询")) {
            if (!lock.tryLock()) {
                return getHandlingResult("任务号请求频繁，请稍后再试");
            }
            QFilter qFilter = new QFilter("taskno", "=", taskNo).and("tax_no", "=", taxNo);
            DynamicObject downLog = BusinessDataServiceHelper.loadSingle("rim_down_log", DOWN_LOG_FIELDS, qFilter.toArray());
            // An unknown task number, or one logged under another tax number, returns TAX_NO_NULL
            // rather than throwing.
            if (downLog == null) {
                return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), "未查询到相关任务，请确认请求税号或任务号是否正确");
            }
            return page(getResult(downLog), param.getIntValue("pageNo"), param.getIntValue("pageSize"));
        }
    }

    @Override
    public JSONObject getResult(DynamicObject downLog) {
        String resultJsonTag = downLog.getString("result_json_tag");
        // A stored result is reused only when the status is not the handling one and the result
        // text is non-empty. A handling task, or one with no stored result, is downloaded now.
        if (!InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING.equals(downLog.getString("gov_status"))
                && StringUtils.isNotEmpty(resultJsonTag)) {
            return JSON.parseObject(resultJsonTag);
        }
        JSONObject request = JSON.parseObject(downLog.getString("json_tag"));
        // The stored request is resent with its asyncFlag entry removed.
        request.remove("asyncFlag");
        String taxNo = downLog.getString("tax_no");
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        JSONObject result = DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(taxNo), orgId)
                .queryInvoices(request);
        if (result == null) {
            // A null reply becomes a "0202" failure, so status and description can still be
            // recorded.
            result = ResultContant.createJSONObject("0202", "下载失败");
        }
        JSONArray invoices = ResultContant.isSuccess(result) ? result.getJSONArray("data") : null;
        // A failed reply, or one without a data array, gives APPLY_FAIL. An empty array gives
        // NON_INVOICE, and a non-empty one gives HEADER_SUCC, with total_num set to its size.
        String govStatus = InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL;
        if (invoices != null) {
            govStatus = invoices.isEmpty() ? InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE
                    : InvoiceDownloadConstant.GOV_STATUS_HEADER_SUCC;
        }
        String description = result.getString("description");
        downLog.set("gov_status", govStatus);
        downLog.set("total_num", invoices == null ? 0 : invoices.size());
        downLog.set("description", description != null && description.length() > 100 ? description.substring(0, 100) : description);
        // The whole reply is stored, failures included, and the status leaves the handling value.
        // A failed download is therefore returned as stored by later queries, not retried.
        downLog.set("result_json_tag", result.toJSONString());
        downLog.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{downLog});
        return result;
    }

    /**
     * 下载的发票分页，放在 data.invoicesData
     */
    private JSONObject page(JSONObject result, int pageNo, int pageSize) {
        // A failed result is returned unpaged, with its data as the channel gave it.
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONArray invoices = result.getJSONArray("data");
        int total = invoices == null ? 0 : invoices.size();
        // The offset is computed in long so a large page number cannot overflow int, then capped
        // at the total. For example, 25 invoices with pageNo 3 and pageSize 10 give from 20 and
        // the window 20..30.
        int from = (int) Math.min((long) (pageNo - 1) * pageSize, total);
        JSONObject data = new JSONObject();
        data.put("invoicesData", ListUtils.subJSONArray(invoices, from, from + pageSize));
        data.put("pageNo", pageNo);
        data.put("pageSize", pageSize);
        data.put("totalElement", total);
        // The invoice array under data is replaced by the paging object.
        result.put("data", data);
        return result;
    }
}
