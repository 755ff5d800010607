/*
 * Submits deduction or non-deduction selections for invoice-pool invoices to the channel picked by
 * the tax number's dkType, and logs the outcome through DeductSelectService. A separate path marks
 * passenger transport invoices as deducted only in the local store. getBatchSelectDeductAndPush
 * parses the id list, loads the rows, converts them with toSelectInvoices, builds one request and
 * sends it with gxInvoices. The reply is then logged in one of three ways: per-invoice success and
 * fail arrays, an accepted async batch, or a failure. transportDeduct checks every row before
 * changing any of them, then saves them all in one call.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 预勾选确认：把页面上预先选定的发票池发票提交到税号的抵扣渠道勾选，并把结果记到本地；旅客运输发票的抵扣只在本地记录。
 */
public class ReadyDeductConfirmService {

    /**
     * 提交一批发票的抵扣（1）或不抵扣（4）勾选，并记下结果
     *
     * @param taxNo       税号
     * @param invoiceIds  发票池发票id，逗号分隔
     * @param selectType  1 抵扣勾选，4 不抵扣勾选
     * @param orgId       组织
     * @param invoiceType 海关缴款书时为其类型id，否则为空
     * @return {errcode, description, successNum, failNum, message}
     */
    public JSONObject getBatchSelectDeductAndPush(String taxNo, String invoiceIds, String selectType, Long orgId, Long invoiceType) {
        // An empty or null id string gives an empty id list and so the "not found" answer. A
        // non-numeric id makes Long.valueOf throw before anything is loaded.
        DynamicObject[] rows = loadInvoices(toIds(invoiceIds));
        if (rows.length == 0) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), "未找到需要勾选的发票");
        }
        // A null invoiceType never equals the customs code, so such a request gets billType "0"
        // and no customDeclarationNo.
        boolean custom = InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType);
        JSONArray invoices = toSelectInvoices(rows, custom);
        // This locally generated number is kept only when the channel's reply carries no batchNo
        // of its own.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        JSONObject reqObject = new JSONObject();
        reqObject.put("taxNo", taxNo);
        reqObject.put("orgId", orgId);
        reqObject.put("invoices", invoices);
        reqObject.put("deductibleMode", selectType);
        reqObject.put("billType", custom ? "1" : "0");
        reqObject.put("asyncFlag", "0");
        reqObject.put("batchNo", batchNo);
        reqObject.put("requestId", UUID.randomUUID());
        reqObject.put("taskNo", UUID.randomUUID());
        reqObject.put("selectOperationType", "1");

        String dkType = DeductionConstant.getDkType(taxNo);
        JSONObject result = DeductServiceFactory.newInstanceForDeduct(dkType, orgId).gxInvoices(reqObject);
        // A null reply becomes a "0202" failure, so the failure branch below still has an errcode
        // and description to log and return.
        if (result == null) {
            result = ResultContant.createJSONObject("0202", "勾选发票失败");
        }
        DeductSelectService selectService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
        // data is taken only from a successful reply whose data is a JSON object. Anything else
        // leaves it null and sends control to the second or third branch.
        JSONObject data = ResultContant.isSuccess(result) && result.get("data") instanceof JSONObject ? result.getJSONObject("data") : null;
        // 渠道给出批次号（乐企、百望）时按它记录，异步勾选结果按它查询
        batchNo = data != null && StringUtils.isNotEmpty(data.getString("batchNo")) ? data.getString("batchNo") : batchNo;
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        if (data != null && data.get("success") != null && data.get("fail") != null) {
            // Async channels log with select type "2" and direct ones with "1".
            // updateInvoiceStatus also appends to message, which is returned to the caller.
            String logSelectType = DeductionConstant.isAsyncGxRequest(dkType) ? "2" : "1";
            selectService.updateInvoiceStatus(reqObject, data, batchNo, message, logSelectType);
            successNum = data.getJSONArray("success").size();
            failNum = data.getJSONArray("fail").size();
        } else if (ResultContant.isSuccess(result) && DeductionConstant.isAsyncGxRequest(dkType)) {
            // 回调渠道受理成功：整批处理中，结果由异步勾选结果查询更新
            selectService.insertSelectAccount(reqObject, ErrorType.STATUS_HANDLING.getCode(), null, batchNo, "2", "3", false);
            // No per-invoice result exists yet, so every submitted invoice counts as success and
            // failNum stays 0. For example, 5 accepted invoices give successNum 5 and failNum 0.
            successNum = invoices.size();
        } else {
            // A failed or unusable reply is logged with the channel's errcode and description. The
            // channel's own result is then returned instead of the counts.
            selectService.insertSelectAccount(reqObject, result.getString("errcode"), result.getString("description"),
                    batchNo, "1", "2", false);
            return result;
        }
        JSONObject rtn = ResultContant.createSuccessJSONObject();
        rtn.put("successNum", successNum);
        rtn.put("failNum", failNum);
        rtn.put("message", message.toString());
        return rtn;
    }

    /**
     * 旅客运输发票抵扣：只在本地记录，发票按所属期记为已勾选抵扣（认证标志 flag，抵扣用途 1）
     *
     * @param invoiceIds 发票池发票id
     * @param flag       认证标志
     * @param taxPeriod  所属期
     * @return {errcode, description}
     */
    public JSONObject transportDeduct(List<Long> invoiceIds, String flag, Date taxPeriod) {
        if (taxPeriod == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), "所属期不能为空");
        }
        // Ids with no matching row are simply absent from the result, so only the found rows are
        // checked and saved.
        DynamicObject[] rows = loadInvoices(invoiceIds);
        if (rows.length == 0) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), "未找到需要抵扣的发票");
        }
        StringBuilder notTransport = new StringBuilder();
        for (DynamicObject row : rows) {
            // Any row for which DeductionUtils.countDeductionType returns false blocks the whole
            // batch. All such invoice numbers are joined with line separators, e.g. two bad rows
            // give "No1", separator, "No2".
            if (!DeductionUtils.countDeductionType(row.getLong("invoice_type"))) {
                notTransport.append(notTransport.length() > 0 ? ViewUtil.LINE_SEPARATOR : "").append(row.getString("invoice_no"));
            }
        }
        if (notTransport.length() > 0) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), "不是旅客运输发票:" + notTransport);
        }
        // One timestamp is shared, so every row in the batch gets the same select_time.
        Date now = new Date();
        for (DynamicObject row : rows) {
            row.set("authenticate_flag", flag);
            row.set("deduction_purpose", "1");
            row.set("tax_period", taxPeriod);
            row.set("select_time", now);
        }
        // Saving happens only after every row passed the check; nothing is saved when one fails.
        SaveServiceHelper.save(rows);
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 发票池发票 → 渠道勾选请求的发票（海关缴款书时带缴款书号）
     */
    public static JSONArray toSelectInvoices(DynamicObject[] rows, boolean custom) {
        JSONArray invoices = new JSONArray();
        for (DynamicObject row : rows) {
            JSONObject invoice = new JSONObject();
            invoice.put("invoiceCode", row.getString("invoice_code"));
            invoice.put("invoiceNo", row.getString("invoice_no"));
            invoice.put("invoiceDate", DateUtils.format(row.getDate("invoice_date")));
            // The stored invoice type is sent as the channel's code from
            // DeductStatisticsService.getAwsType, not as stored.
            invoice.put("invoiceType", DeductStatisticsService.getAwsType(row.get("invoice_type")));
            invoice.put("notDeductibleType", row.getString("not_deductible_type"));
            if (custom) {
                // For customs payment documents, the invoice number is also sent as the
                // declaration number.
                invoice.put("customDeclarationNo", row.getString("invoice_no"));
            }
            invoices.add(invoice);
        }
        return invoices;
    }

    private static List<Long> toIds(String invoiceIds) {
        List<Long> ids = new ArrayList<>();
        // Each part is trimmed, so "1, 2" parses to [1, 2]. An empty part, as in "1,,2", makes
        // Long.valueOf throw.
        for (String id : StringUtils.isEmpty(invoiceIds) ? new String[0] : invoiceIds.split(",")) {
            ids.add(Long.valueOf(id.trim()));
        }
        return ids;
    }

    private static DynamicObject[] loadInvoices(List<Long> ids) {
        // Only the listed fields of the invoice pool entity are loaded, matched by id.
        return BusinessDataServiceHelper.load(DeductInvoiceOperateService.INVOICE_ENTITY,
                "id,invoice_code,invoice_no,invoice_date,invoice_type,not_deductible_type,buyer_tax_no,authenticate_flag",
                new QFilter("id", "in", ids).toArray());
    }
}
