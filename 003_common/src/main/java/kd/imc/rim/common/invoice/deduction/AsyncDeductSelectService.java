/*
 * Subclasses implement querySelectResult per channel, using two protected helpers. getQueryParam
 * builds the channel query from a log row. updateSelectResult reads the channel's reply, chooses
 * the log's handle_status and, only when the batch is settled, passes the per-invoice results to a
 * DeductSelectService. Every path through updateSelectResult ends in updateSelectLog, which saves
 * the log row.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 异步勾选结果查询：按勾选日志（rim_select_log，select_type 1/2）的批次号向渠道查询勾选处理结果（gxInvoicesQuery），
 * 更新日志与发票的勾选状态。有异步勾选结果的渠道（乐企、百望、数电税局）各一个实现，由
 * DeductServiceFactory.newInstanceForAsyncDeductSelect 按渠道类型创建。
 */
public abstract class AsyncDeductSelectService {

    private static final Log LOGGER = LogFactory.getLog(AsyncDeductSelectService.class);

    /**
     * The columns loaded by getSelectLogObjects. The helpers below read tax_no, batch_no,
     * bill_type, operate_type and tax_period from these rows.
     */
    private static final String SELECT_LOG_FIELDS = "batch_no,tax_period,org,tax_no,select_type,operate_type,bill_type,"
            + "task_no,async_flag,handle_status,success_num,fail_num,handle_num,description,result_json_tag,create_time,update_time";

    /**
     * 加载勾选日志
     *
     * @param filters 过滤条件
     * @return 日志，无匹配时为空数组
     */
    public static DynamicObject[] getSelectLogObjects(QFilter[] filters) {
        return BusinessDataServiceHelper.load("rim_select_log", SELECT_LOG_FIELDS, filters);
    }

    /**
     * 查询一条勾选日志的处理结果并更新日志与发票
     *
     * @param selectLog 勾选日志
     */
    public abstract void querySelectResult(DynamicObject selectLog);

    /**
     * 勾选结果查询参数：税号、批次号、单据类型（1-海关缴款书）、操作类型（1 勾选，-1 撤销勾选，4 不抵扣勾选，-4 撤销不抵扣勾选）
     *
     * @param selectLog 勾选日志
     * @return 渠道 gxInvoicesQuery 的参数
     */
    protected JSONObject getQueryParam(DynamicObject selectLog) {
        // Copies four log columns as strings under the channel's key names. A missing column value
        // goes in as null.
        JSONObject param = new JSONObject();
        param.put("taxNo", selectLog.getString("tax_no"));
        param.put("batchNo", selectLog.getString("batch_no"));
        param.put("billType", selectLog.getString("bill_type"));
        param.put("operateType", selectLog.getString("operate_type"));
        return param;
    }

    /**
     * 按渠道的勾选结果更新日志与发票：失败时日志置为失败（2）；渠道处理中（6910）或仍有处理中（handling）的发票时日志保持处理中（3）；
     * 否则成功、失败的发票由 DeductSelectService 更新勾选状态，日志置为成功（1）并记录成功、失败数量。
     *
     * @param selectLog 勾选日志
     * @param result    渠道 gxInvoicesQuery 的结果 {errcode, description, data{success[], fail[], handling[]}}
     */
    protected void updateSelectResult(DynamicObject selectLog, JSONObject result) {
        String taxNo = selectLog.getString("tax_no");
        String batchNo = selectLog.getString("batch_no");
        LOGGER.info("异步勾选结果:{}-{}-{}", taxNo, batchNo, result);
        // A null reply is replaced by a 0202 failure reply, so the checks below and the saved log
        // still have an errcode and description to read.
        if (result == null) {
            result = ResultContant.createJSONObject("0202", "查询勾选结果失败");
        }
        // Checked before the success test, so a reply that the channel is still processing leaves
        // the log at status 3 for a later query, instead of marking it failed.
        if (ErrorType.STATUS_HANDLING.getCode().equals(result.getString("errcode"))) {
            updateSelectLog(selectLog, result, "3");
            return;
        }
        JSONObject data = result.getJSONObject("data");
        // Both success and fail arrays must be present, even if empty. If either is missing, or
        // the reply is not a success, the log is marked failed (2).
        if (!ResultContant.isSuccess(result) || data == null || data.get("success") == null || data.get("fail") == null) {
            updateSelectLog(selectLog, result, "2");
            return;
        }
        // Any invoice still being handled keeps the whole batch at status 3, and nothing is
        // applied to invoices. The next query repeats the work on the full result.
        JSONArray handling = data.getJSONArray("handling");
        if (handling != null && !handling.isEmpty()) {
            updateSelectLog(selectLog, result, "3");
            return;
        }
        JSONArray success = data.getJSONArray("success");
        JSONArray fail = data.getJSONArray("fail");
        JSONObject reqObject = new JSONObject();
        reqObject.put("taxNo", taxNo);
        reqObject.put("billType", selectLog.getString("bill_type"));
        // 勾选日志的操作类型即抵扣方式
        reqObject.put("deductibleMode", selectLog.getString("operate_type"));
        JSONArray invoices = new JSONArray();
        // Success entries come first, then failures. For example, 3 successes and 1 failure give
        // an invoices array of 4, which becomes total_num.
        invoices.addAll(success);
        invoices.addAll(fail);
        reqObject.put("invoices", invoices);
        // The stored period date is formatted as yyyyMM for the request passed to
        // updateInvoiceStatus.
        reqObject.put("taxPeriod", DateUtils.format(selectLog.getDate("tax_period"), "yyyyMM"));
        StringBuilder message = new StringBuilder();
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductSelectService deductSelectService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
        // 勾选类型：回调渠道 2，直连渠道 1（同 GxInvoiceService）
        String selectType = DeductionConstant.isAsyncGxRequest(dkType) ? "2" : "1";
        // Updates invoice selection states and appends one note per failed invoice to message.
        deductSelectService.updateInvoiceStatus(reqObject, data, batchNo, message, selectType);
        // 与 updateInvoiceStatus 写入同一日志行，此处一并保存数量与状态
        selectLog.set("total_num", invoices.size());
        selectLog.set("success_num", success.size());
        selectLog.set("fail_num", fail.size());
        // When invoices failed, their notes replace the channel's description, so the log shows
        // why.
        if (message.length() > 0) {
            result.put("description", message.toString());
        }
        updateSelectLog(selectLog, result, "1");
    }

    private void updateSelectLog(DynamicObject selectLog, JSONObject result, String handleStatus) {
        String description = result.getString("description");
        // Only the log's description column is cut to its first 100 characters. For example, a
        // 150-character text keeps characters 0–99. The full reply is still saved in
        // result_json_tag.
        if (StringUtils.isNotEmpty(description) && description.length() > 100) {
            description = description.substring(0, 100);
        }
        selectLog.set("description", description);
        selectLog.set("handle_status", handleStatus);
        // DisableCircularReferenceDetect writes repeated objects out in full instead of as
        // fastjson $ref markers, so the stored JSON reads as plain data.
        selectLog.set("result_json_tag", JSON.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect));
        selectLog.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{selectLog});
    }
}
