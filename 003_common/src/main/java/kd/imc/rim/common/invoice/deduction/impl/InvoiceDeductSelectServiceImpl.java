/*
 * Writes select results to the invoice pool and to one select log per batch. updateInvoiceStatus
 * takes a channel reply's success and fail arrays, marks each listed invoice, appends failure text
 * to the caller's StringBuilder and stores the counts on the log. insertSelectAccount applies one
 * result code to every invoice of the request and derives its counts from the handle status and
 * flag. Both methods go through updateInvoice, which matches pool rows, and getSelectLog, which
 * reuses or builds the log. getTaxPeriod supplies the period to both.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 勾选结果的本地记录，各渠道相同：发票池中按税号与发票代码、号码找到的发票记下认证标志、抵扣用途、所属期、勾选时间、
 * 勾选结果与批次号；每个批次一条勾选日志（rim_select_log），已有同批次日志时更新其数量。
 */
public class InvoiceDeductSelectServiceImpl implements DeductSelectService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDeductSelectServiceImpl.class);

    /** 勾选成功的结果码 */
    private static final String SELECT_SUCCESS = "1";

    @Override
    public void updateInvoiceStatus(JSONObject reqObject, JSONObject resultData, String batchNo, StringBuilder message,
                                    String selectType) {
        // Both arrays must be present in resultData, because size() is read on each.
        JSONArray success = resultData.getJSONArray("success");
        JSONArray fail = resultData.getJSONArray("fail");
        for (int i = 0; i < success.size(); i++) {
            updateInvoice(reqObject, success.getJSONObject(i), batchNo, SELECT_SUCCESS, true);
        }
        for (int i = 0; i < fail.size(); i++) {
            JSONObject invoice = fail.getJSONObject(i);
            // A failed entry without selectResult is recorded with result "0".
            String selectResult = StringUtils.isEmpty(invoice.getString("selectResult")) ? "0" : invoice.getString("selectResult");
            updateInvoice(reqObject, invoice, batchNo, selectResult, false);
            // Each failure becomes "invoiceNo:description". Failures are separated by the line
            // separator and appended after any text the caller already put into message.
            if (message.length() > 0) {
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            message.append(invoice.getString("invoiceNo")).append(':').append(invoice.getString("description"));
        }
        // The handle status "1" is used only when a new log is created; an existing log keeps its
        // status. The counts replace the stored ones rather than being added to them.
        DynamicObject log = getSelectLog(reqObject, batchNo, selectType, "1");
        log.set("total_num", success.size() + fail.size());
        log.set("success_num", success.size());
        log.set("fail_num", fail.size());
        log.set("description", SelectAccountService.cut(message.toString()));
        log.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    @Override
    public void insertSelectAccount(JSONObject reqObject, String errcode, String description, String batchNo,
                                    String selectType, String handleStatus, boolean flag) {
        JSONArray invoices = reqObject.getJSONArray("invoices");
        // A request without invoices still writes a log, with every count at zero.
        int total = invoices == null ? 0 : invoices.size();
        for (int i = 0; i < total; i++) {
            updateInvoice(reqObject, invoices.getJSONObject(i), batchNo, errcode, flag);
        }
        DynamicObject log = getSelectLog(reqObject, batchNo, selectType, handleStatus);
        // Unlike updateInvoiceStatus, this sets the handle status even on an existing log.
        log.set("handle_status", handleStatus);
        log.set("total_num", total);
        // The success count is the total only when flag is set, and the fail count is the total
        // only for handle status "2". For example, status "1" with flag false stores zero for
        // both.
        log.set("success_num", flag ? total : 0);
        log.set("fail_num", "2".equals(handleStatus) ? total : 0);
        log.set("description", SelectAccountService.cut(description));
        log.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 记下一张发票的勾选结果；selected 为 true 时按抵扣方式写认证标志、抵扣用途与所属期（撤销勾选时清空所属期）
     */
    private void updateInvoice(JSONObject reqObject, JSONObject invoice, String batchNo, String selectResult, boolean selected) {
        String taxNo = reqObject.getString("taxNo");
        String invoiceNo = invoice.getString("invoiceNo");
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("invoice_no", "=", invoiceNo);
        String invoiceCode = invoice.getString("invoiceCode");
        // Without a code, rows are matched by tax number and invoice number alone, so several rows
        // can match, and every match is updated.
        if (StringUtils.isNotEmpty(invoiceCode)) {
            filter.and("invoice_code", "=", invoiceCode);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(DeductInvoiceOperateService.INVOICE_ENTITY,
                "id,authenticate_flag,deduction_purpose,tax_period,select_time,select_result,select_batch_no", filter.toArray());
        if (rows.length == 0) {
            LOGGER.info("勾选结果未找到本地发票:{}-{}-{}", taxNo, invoiceCode, invoiceNo);
            return;
        }
        // The left value is the authenticate flag and the right value is the deduction purpose,
        // both derived from deductibleMode.
        Pair<String, String> purpose = DeductionConstant.getDeductionPurpose(reqObject.getString("deductibleMode"));
        for (DynamicObject row : rows) {
            row.set("select_result", selectResult);
            row.set("select_batch_no", batchNo);
            if (selected) {
                // Only an authenticate flag of "1" stores a period; any other flag stores null.
                boolean select = "1".equals(purpose.getLeft());
                row.set("authenticate_flag", purpose.getLeft());
                row.set("deduction_purpose", purpose.getRight());
                row.set("tax_period", select ? getTaxPeriod(reqObject) : null);
                // When selected is false, only the result code and batch number change; the
                // earlier flag, purpose, period and select time stay.
                row.set("select_time", new Date());
            }
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * 勾选所属期：请求中的 taxPeriod，否则缓存的当前所属期
     */
    private Date getTaxPeriod(JSONObject reqObject) {
        String taxPeriod = reqObject.getString("taxPeriod");
        // A request period that is not in yyyyMM form, including null, falls back to the cached
        // period. If that one also fails the check, the result is null.
        if (!DateUtils.matchyyyyMM(taxPeriod)) {
            taxPeriod = DeductionConstant.getSkssq(reqObject.getString("taxNo"));
        }
        return DateUtils.matchyyyyMM(taxPeriod) ? DateUtils.stringToDate(taxPeriod, "yyyyMM") : null;
    }

    /**
     * 同税号同批次的勾选日志，没有时新建（勾选类型、抵扣方式为操作类型、单据类型、任务号、异步标志）
     */
    private DynamicObject getSelectLog(JSONObject reqObject, String batchNo, String selectType, String handleStatus) {
        String taxNo = reqObject.getString("taxNo");
        // The lookup is by batch and tax number, so repeated calls for one batch share a single
        // log row.
        DynamicObject log = BusinessDataServiceHelper.loadSingle("rim_select_log", "id",
                new QFilter("batch_no", "=", batchNo).and("tax_no", "=", taxNo).toArray());
        if (log != null) {
            return log;
        }
        SelectLog selectLog = new SelectLog();
        selectLog.setBatchNo(batchNo);
        selectLog.setSelectType(selectType);
        selectLog.setOperateType(reqObject.getString("deductibleMode"));
        selectLog.setSelectOperaType(reqObject.getString("selectOperationType"));
        selectLog.setOrgId(reqObject.getLong("orgId"));
        selectLog.setTaxNo(taxNo);
        selectLog.setHandleStatus(handleStatus);
        selectLog.setTaxPeriod(getTaxPeriod(reqObject));
        // The new log is returned unsaved; both callers save it after setting the counts.
        log = SelectAccountService.newSelectLog(selectLog);
        log.set("bill_type", reqObject.getString("billType"));
        log.set("task_no", reqObject.getString("taskNo"));
        log.set("async_flag", reqObject.getString("asyncFlag"));
        return log;
    }
}
