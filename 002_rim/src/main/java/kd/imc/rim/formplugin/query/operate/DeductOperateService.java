/*
 * Selects invoices for deduction with the tax bureau, or unselects them. operate reloads the
 * chosen list rows as full invoice pool records, tags each with the operation type and hands them
 * to selectInvoice. selectInvoice builds one channel request per buyer tax number and deductible
 * mode and sends each request. It records the outcome on the local invoices and in the selection
 * log, and totals the successes and failures per invoice. The totals go into page cache key
 * operation_result before the callback runs, so the result display can read them there.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 抵扣勾选：发票池的发票按购方税号与抵扣方式分批提交到税号的抵扣渠道勾选或撤销勾选，结果记到本地发票与勾选日志，
 * 汇总 {errcode, message, successNum, failNum} 记入页面缓存 operation_result 后回调
 */
public class DeductOperateService extends InvoiceOperateService {

    /**
     * Org used for a request when its first invoice has no org_id.
     */
    private final Long currentOrgId;

    public DeductOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this.type = type;
        this.currentOrgId = currentOrgId;
        this.plugin = plugin;
    }

    /**
     * 列表 billlistap 中选中的发票按操作标识勾选（deduction_select）或撤销勾选（deduction_unselect），抵扣用途按页面参数 querytype
     */
    @Override
    public void operate() {
        BillList billList = plugin.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With no selected rows, only a tip is shown; nothing is queried or sent.
        if (CollectionUtils.isEmpty(selectedRows)) {
            plugin.getView().showTipNotification("请选择要执行的数据。");
            return;
        }
        JSONArray invoices = new JSONArray();
        // Invoices are reloaded from rim_invoice by the selected primary keys with every metadata
        // field. This gives selectInvoice buyer_tax_no, org_id, invoice_code and the other fields
        // it reads.
        for (DynamicObject row : QueryServiceHelper.query("rim_invoice", MetadataUtil.getFields("rim_invoice"),
                new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).toArray())) {
            Map<String, Object> invoice = DynamicObjectUtil.dynamicObjectToMap(row);
            // The service's own type, deduction_select or deduction_unselect, is put on every
            // invoice; selectInvoice derives each invoice's deductible mode from it.
            invoice.put("operateType", type);
            invoices.add(invoice);
        }
        JSONObject selectData = new JSONObject();
        selectData.put("invoices", invoices);
        selectData.put("queryType", plugin.getView().getFormShowParameter().getCustomParam("querytype"));
        selectData.put("selectOperationType", "1");
        // Runs synchronously (async FALSE). The callback ignores its argument and shows the cached
        // result on the plugin.
        selectInvoice(selectData, Boolean.FALSE, title -> DeductionUtils.showResult(plugin));
    }

    /**
     * @param selectData {invoices: [发票池行，加 operateType（deduction_select 勾选 | deduction_unselect 撤销）与 undeductReason
     *                   不抵扣原因代码], deductionPurpose（空时按 queryType）, queryType, invoicetype（海关缴款书时为其类型）,
     *                   selectOperationType, deductName}
     * @param async      TRUE 时请渠道异步处理（asyncFlag "1"）
     * @param callback   完成后回调，参数为 deductName
     */
    public void selectInvoice(JSONObject selectData, Boolean async, Consumer<String> callback) {
        String purpose = selectData.getString("deductionPurpose");
        // An explicit deductionPurpose wins; otherwise the purpose is derived from queryType.
        if (StringUtils.isEmpty(purpose)) {
            purpose = DeductionConstant.getDeductionPurposeByQueryType(selectData.getString("queryType"));
        }
        // customs is true only when invoicetype equals the customs payment code. Then every
        // request gets billType "1", and each item also carries its invoice number as
        // customDeclarationNo.
        boolean customs = InputInvoiceTypeEnum.HGJKS.getCode().equals(selectData.getLong("invoicetype"));
        // 税号 + 抵扣方式 → 勾选请求
        Map<String, JSONObject> requests = new LinkedHashMap<>();
        JSONArray invoices = selectData.getJSONArray("invoices");
        // A missing invoices array yields no requests, so zero counts are cached and the callback
        // still runs.
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String taxNo = invoice.getString("buyer_tax_no");
            String mode = DeductionConstant.getDeductibleMode(purpose,
                    InvoiceOperateFactory.DEDUCTION_UNSELECT.equals(invoice.getString("operateType")) ? "0" : "1");
            // Tax number A with mode 1 gives key "A/1". The LinkedHashMap sends requests in the
            // order their groups first appear. A new request takes its org, batch number and ids
            // from the first invoice of its group; later invoices only add items.
            JSONObject request = requests.computeIfAbsent(taxNo + "/" + mode, k -> {
                JSONObject r = new JSONObject();
                r.put("taxNo", taxNo);
                // Uses the first invoice's org_id, falling back to currentOrgId when it is absent.
                r.put("orgId", invoice.getLong("org_id") != null ? invoice.getLong("org_id") : currentOrgId);
                r.put("deductibleMode", mode);
                r.put("billType", customs ? "1" : "0");
                r.put("asyncFlag", Boolean.TRUE.equals(async) ? "1" : "0");
                r.put("batchNo", UUID.getBatchNoByTaxNo(taxNo));
                r.put("requestId", UUID.randomUUID());
                r.put("taskNo", UUID.randomUUID());
                r.put("selectOperationType", selectData.getString("selectOperationType"));
                r.put("invoices", new JSONArray());
                return r;
            });
            JSONObject item = new JSONObject();
            item.put("invoiceCode", invoice.getString("invoice_code"));
            item.put("invoiceNo", invoice.getString("invoice_no"));
            item.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date")));
            item.put("invoiceType", DeductStatisticsService.getAwsType(invoice.getLong("invoice_type")));
            item.put("notDeductibleType", invoice.getString("undeductReason"));
            if (customs) {
                item.put("customDeclarationNo", invoice.getString("invoice_no"));
            }
            request.getJSONArray("invoices").add(item);
        }
        // Counts are per invoice, not per request.
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        for (JSONObject request : requests.values()) {
            String taxNo = request.getString("taxNo");
            int size = request.getJSONArray("invoices").size();
            String dkType = DeductionConstant.getDkType(taxNo);
            // Each group goes to the channel for its tax number's deduction type, created for the
            // group's org.
            JSONObject result = DeductServiceFactory.newInstanceForDeduct(dkType, request.getLong("orgId")).gxInvoices(request);
            if (result == null) {
                // A channel that returns nothing is treated as a failure with code "0202", so the
                // failure branch below still logs the request.
                result = ResultContant.createJSONObject("0202", "勾选发票失败");
            }
            DeductSelectService selectService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
            // data is kept only for a successful reply whose data is a JSON object.
            JSONObject data = ResultContant.isSuccess(result) && result.get("data") instanceof JSONObject ? result.getJSONObject("data") : null;
            // 渠道给出批次号（乐企、百望）时按它记录，异步勾选结果按它查询
            String batchNo = data != null && StringUtils.isNotEmpty(data.getString("batchNo")) ? data.getString("batchNo") : request.getString("batchNo");
            StringBuilder failed = new StringBuilder();
            // When data lists both success and fail arrays, selectService updates each invoice and
            // writes failure text into failed. The counts then come from the array sizes rather
            // than the request size. The status argument is "2" for channels that isAsyncGxRequest
            // reports, otherwise "1".
            if (data != null && data.get("success") != null && data.get("fail") != null) {
                selectService.updateInvoiceStatus(request, data, batchNo, failed,
                        DeductionConstant.isAsyncGxRequest(dkType) ? "2" : "1");
                successNum += data.getJSONArray("success").size();
                failNum += data.getJSONArray("fail").size();
            } else if (ResultContant.isSuccess(result)) {
                // 渠道已受理，结果由异步勾选结果查询更新
                selectService.insertSelectAccount(request, ErrorType.STATUS_HANDLING.getCode(), null, batchNo, "2", "3", false);
                // An accepted request counts every invoice of its group as a success for now.
                successNum += size;
            } else {
                // On a rejected request, the log records the channel's errcode and description,
                // and every invoice of the group counts as failed.
                selectService.insertSelectAccount(request, result.getString("errcode"), result.getString("description"),
                        batchNo, "1", "2", false);
                failNum += size;
                failed.append(result.getString("description"));
            }
            if (failed.length() > 0) {
                // message gets one line per request with failures, for example "A：reason", joined
                // by the line separator.
                message.append(message.length() > 0 ? ViewUtil.LINE_SEPARATOR : "").append(taxNo).append("：").append(failed);
            }
        }
        // The summary is always a success object; failures show only in failNum and message.
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        resultInfo.put("message", message.toString());
        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        plugin.getPageCache().put("operation_result", resultInfo.toJSONString());
        // deductName comes straight from the input and may be null.
        callback.accept(selectData.getString("deductName"));
    }
}
