/*
 * Stand-in for the Bw tax channel (the Bw open platform's input-invoice deduction and invoice header sync methods):
 * its routes by method code, answered from the taxpayer models in TaxCloudState (current period, invoices with their
 * selection state, statistics table status) and from the selection and sync tasks kept here, whose per-invoice
 * results the *result methods give later.
 */
package standin.cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Bw invoice types by invoice-cloud type: 4→01, 12→03, 2→08, 15→14, 21→17 (customs), 27→31, others 99.
 * Statistics status (statstatus): none "0", created (pre-statistics) "2", confirmed "5". Create or cancel
 * (result_code per taxpayer): created "1", cancelled "11", period not current "5", cannot create "6", nothing to
 * cancel "7", confirmed "10", unknown taxpayer "8". Confirm or revoke (top-level result_code): confirmed "1", revoked
 * "3", already confirmed "2", period not current "4", unknown taxpayer "5", not created "6", not confirmed "10".
 * Selection result (per invoice): done "1", refused "6".
 */
public final class BwRoutes {

    private static final Map<String, String> BW_TYPES = new HashMap<>();
    /** result method → the selection method whose tasks it reads. */
    private static final Map<String, String> RESULT_OF = new HashMap<>();
    /** task_no → {method, taxNo, results: key → {invoice_code, invoice_number, deductible_date, result_code}}. */
    private static final Map<String, JSONObject> TASKS = new HashMap<>();
    private static final int PAGE_SIZE = 20;
    private static int taskSeq;
    /** Invoice header sync: invoices per page; the invoices a receipt confirmed, per taxpayer; open sync tasks. */
    private static final int SYNC_PAGE_SIZE = 1000;
    private static final Map<TaxpayerModel, Set<JSONObject>> SYNCED = new WeakHashMap<>();
    private static final Map<String, List<JSONObject>> SYNC_TASKS = new HashMap<>();

    static {
        String[][] types = {{"4", "01"}, {"12", "03"}, {"2", "08"}, {"15", "14"}, {"21", "17"}, {"27", "31"}};
        for (String[] type : types) {
            BW_TYPES.put(type[0], type[1]);
        }
        RESULT_OF.put("InputDeductionApplyresult", "InputDeductionApply");
        RESULT_OF.put("InputDeductionCancelresult", "InputDeductionCancel");
        RESULT_OF.put("InputDeductionApplyorcancelnonresult", "InputDeductionApplyorcancelnon");
        RESULT_OF.put("InputDeductionPoivresult", "InputDeductionPoivapply");
        RESULT_OF.put("InputDeductionPoivcancelresult", "InputDeductionPoivapplycancel");
    }

    private BwRoutes() {
    }

    public static void register() {
        TaxCloudServer.bwRoute("InputTaxperiodQuery", BwRoutes::taxPeriod);
        TaxCloudServer.bwRoute("InputDeductionGetstatistatus", BwRoutes::statStatus);
        TaxCloudServer.bwRoute("InputDeductionRstatcreateorcancel", r -> statTask(r, false));
        TaxCloudServer.bwRoute("InputDeductionRstatconfirmorcancel", r -> statTask(r, true));
        for (Map.Entry<String, String> entry : RESULT_OF.entrySet()) {
            String method = entry.getValue();
            TaxCloudServer.bwRoute(method, r -> select(method, r));
            TaxCloudServer.bwRoute(entry.getKey(), r -> selectResult(method, r));
        }
        TaxCloudServer.bwRoute("InputInvoiceVatdeductionlist", r -> deductedList(r, false));
        TaxCloudServer.bwRoute("InputInvoicePoivdeductionlist", r -> deductedList(r, true));
        TaxCloudServer.bwRoute("InputInvoicedataSync", BwRoutes::dataSync);
        TaxCloudServer.bwRoute("InputInvoicedataSyncresult", BwRoutes::dataSyncResult);
    }

    private static JSONObject noTaxpayer(String taxNo) {
        return TaxCloudServer.bwFail("2001", "纳税人不存在:" + taxNo);
    }

    /** InputTaxperiodQuery {tax_no}: the taxpayer's current period as {period_year, period_month}. */
    private static JSONObject taxPeriod(JSONObject request) {
        TaxpayerModel taxpayer = TaxCloudState.taxpayer(request.getString("tax_no"));
        if (taxpayer == null || taxpayer.getSkssq() == null) {
            return noTaxpayer(request.getString("tax_no"));
        }
        JSONObject model = new JSONObject();
        model.put("period_year", taxpayer.getSkssq().substring(0, 4));
        model.put("period_month", taxpayer.getSkssq().substring(4));
        return TaxCloudServer.bwOk(model);
    }

    /**
     * InputDeductionGetstatistatus {period, buyer_tax_no}: {period, statstatus, stat_list} with, once the table
     * exists, one row per Bw invoice type of the invoices selected in the period (deduct and not deduct).
     */
    private static JSONObject statStatus(JSONObject request) {
        TaxpayerModel taxpayer = TaxCloudState.taxpayer(request.getString("buyer_tax_no"));
        if (taxpayer == null) {
            return noTaxpayer(request.getString("buyer_tax_no"));
        }
        String period = request.getString("period");
        String status = taxpayer.getTableStatus(period);
        JSONObject model = new JSONObject();
        model.put("period", period);
        model.put("statstatus", TaxpayerModel.TABLE_NONE.equals(status) ? "0"
                : TaxpayerModel.TABLE_CREATED.equals(status) ? "2" : "5");
        JSONArray rows = new JSONArray();
        if (!TaxpayerModel.TABLE_NONE.equals(status)) {
            taxpayer.statistics(period, BwRoutes::bwType, "1", "2").forEach((type, sums) -> {
                JSONObject row = new JSONObject();
                row.put("invoice_type", type);
                sums.forEach((purpose, sum) -> {
                    String suffix = "2".equals(purpose) ? "_nondeductible" : "";
                    row.put("invoice_count" + suffix, sum[0].intValue());
                    row.put("invoice_account" + suffix, sum[1]);
                    row.put("invoice_tax_effective" + suffix, sum[2]);
                });
                rows.add(row);
            });
        }
        model.put("stat_list", rows);
        return TaxCloudServer.bwOk(model);
    }

    /**
     * InputDeductionRstatcreateorcancel / InputDeductionRstatconfirmorcancel {task_type "1" (create, confirm) or
     * "2" (cancel, revoke), tax_no_infos [{buyer_tax_no, period}]}: model [{buyer_tax_no, period, result_code}];
     * the confirm method also gives the first taxpayer's result_code at the top level.
     */
    private static JSONObject statTask(JSONObject request, boolean confirm) {
        boolean apply = !"2".equals(request.getString("task_type"));
        JSONArray model = new JSONArray();
        JSONArray infos = request.getJSONArray("tax_no_infos");
        for (int i = 0; infos != null && i < infos.size(); i++) {
            JSONObject info = infos.getJSONObject(i);
            TaxpayerModel taxpayer = TaxCloudState.taxpayer(info.getString("buyer_tax_no"));
            String period = info.getString("period");
            String code;
            if (taxpayer == null) {
                code = confirm ? "5" : "8";
            } else if (!period.equals(taxpayer.getSkssq())) {
                code = confirm ? "4" : "5";
            } else {
                code = confirm ? confirm(taxpayer, period, apply) : create(taxpayer, period, apply);
            }
            JSONObject row = new JSONObject();
            row.put("buyer_tax_no", info.getString("buyer_tax_no"));
            row.put("period", period);
            row.put("result_code", code);
            model.add(row);
        }
        JSONObject reply = TaxCloudServer.bwOk(model);
        if (confirm && !model.isEmpty()) {
            reply.put("result_code", model.getJSONObject(0).getString("result_code"));
        }
        return reply;
    }

    private static String create(TaxpayerModel taxpayer, String period, boolean create) {
        String status = taxpayer.getTableStatus(period);
        if (TaxpayerModel.TABLE_CONFIRMED.equals(status)) {
            return create ? "6" : "10";
        }
        if (create == TaxpayerModel.TABLE_CREATED.equals(status)) {
            return create ? "6" : "7";
        }
        taxpayer.setTableStatus(period, create ? TaxpayerModel.TABLE_CREATED : TaxpayerModel.TABLE_NONE);
        return create ? "1" : "11";
    }

    private static String confirm(TaxpayerModel taxpayer, String period, boolean confirm) {
        String status = taxpayer.getTableStatus(period);
        if (confirm) {
            if (!TaxpayerModel.TABLE_CREATED.equals(status)) {
                return TaxpayerModel.TABLE_NONE.equals(status) ? "6" : "2";
            }
            taxpayer.setTableStatus(period, TaxpayerModel.TABLE_CONFIRMED);
            return "1";
        }
        if (!TaxpayerModel.TABLE_CONFIRMED.equals(status)) {
            return "10";
        }
        taxpayer.setTableStatus(period, TaxpayerModel.TABLE_CREATED);
        return "3";
    }

    /**
     * A selection method {tax_no, period, invoice_list [{invoice_code, invoice_number, e_invoice_number,
     * certification_type "1" select, "5" unselect, "4" select not deduct, "6" unselect not deduct}] or deduct_list
     * [{payment_certno}] (customs; Poivapply selects, Poivapplycancel unselects)}: runs the selection on the
     * taxpayer's invoices and keeps each invoice's result under a new task, model {task_list [{task_no}]}.
     */
    private static JSONObject select(String method, JSONObject request) {
        String taxNo = request.getString("tax_no");
        TaxpayerModel taxpayer = TaxCloudState.taxpayer(taxNo);
        if (taxpayer == null) {
            return noTaxpayer(taxNo);
        }
        if (!String.valueOf(request.getString("period")).equals(taxpayer.getSkssq())) {
            return TaxCloudServer.bwFail("2002", "所属期不是当前所属期:" + request.getString("period"));
        }
        boolean customs = method.startsWith("InputDeductionPoiv");
        JSONArray list = request.getJSONArray(customs ? "deduct_list" : "invoice_list");
        if (list == null || list.isEmpty()) {
            return TaxCloudServer.bwFail("2003", "发票列表为空");
        }
        Map<String, JSONObject> results = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            String code = customs ? null : item.getString("invoice_code");
            String number = customs ? item.getString("payment_certno") : number(item);
            String type = customs ? ("InputDeductionPoivapply".equals(method) ? "1" : "5")
                    : item.getString("certification_type");
            boolean select = "1".equals(type) || "4".equals(type);
            String purpose = "1".equals(type) || "5".equals(type) ? "1" : "2";
            String refusal = taxpayer.select(code, number, select, purpose, null);
            JSONObject invoice = taxpayer.findInvoice(code, number);
            JSONObject result = new JSONObject();
            result.put("invoice_code", code);
            result.put("invoice_number", number);
            result.put("deductible_date", refusal == null && select
                    ? invoice.getString("selectTime").substring(0, 10).replace("-", "") : null);
            result.put("result_code", refusal == null ? "1" : "6");
            results.put(number, result);
        }
        String taskNo;
        synchronized (TASKS) {
            taskNo = "BW" + (++taskSeq);
            JSONObject task = new JSONObject();
            task.put("method", method);
            task.put("taxNo", taxNo);
            task.put("results", results);
            TASKS.put(taskNo, task);
        }
        JSONObject taskRow = new JSONObject();
        taskRow.put("task_no", taskNo);
        JSONObject model = new JSONObject();
        model.put("task_list", new JSONArray(List.of(taskRow)));
        return TaxCloudServer.bwOk(model);
    }

    /** The invoice number, or for a full-digital invoice sent with e_invoice_number only, that number. */
    private static String number(JSONObject item) {
        String number = item.getString("invoice_number");
        return number == null || number.isEmpty() ? item.getString("e_invoice_number") : number;
    }

    /**
     * A result method {tax_no, task_no, invoice_code, invoice_number, e_invoice_number} or {tax_no, task_no,
     * payment_certno}: that invoice's result in the task of the matching selection method.
     */
    private static JSONObject selectResult(String method, JSONObject request) {
        JSONObject task;
        synchronized (TASKS) {
            task = TASKS.get(request.getString("task_no"));
        }
        if (task == null || !method.equals(task.getString("method"))
                || !task.getString("taxNo").equals(request.getString("tax_no"))) {
            return TaxCloudServer.bwFail("2004", "任务不存在:" + request.getString("task_no"));
        }
        String number = request.containsKey("payment_certno") ? request.getString("payment_certno") : number(request);
        JSONObject result = task.getJSONObject("results").getJSONObject(number);
        if (result == null) {
            return TaxCloudServer.bwFail("2005", "任务中没有该发票:" + number);
        }
        return TaxCloudServer.bwOk(result);
    }

    /**
     * InputInvoiceVatdeductionlist / InputInvoicePoivdeductionlist {buyer_taxno, income_month, task_no (the next
     * page's, from the previous reply)}: the invoices (customs bills) selected in that period, PAGE_SIZE a page,
     * model {invoice_list, is_next, task_no}.
     */
    private static JSONObject deductedList(JSONObject request, boolean customs) {
        TaxpayerModel taxpayer = TaxCloudState.taxpayer(request.getString("buyer_taxno"));
        if (taxpayer == null) {
            return noTaxpayer(request.getString("buyer_taxno"));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject invoice : taxpayer.selectedIn(request.getString("income_month"), null)) {
            if (customs == "21".equals(invoice.getString("invoiceType"))) {
                rows.add(customs ? customsRow(taxpayer, invoice) : invoiceRow(taxpayer, invoice));
            }
        }
        String taskNo = request.getString("task_no");
        int from = taskNo == null ? 0 : Integer.parseInt(taskNo);
        int to = Math.min(rows.size(), from + PAGE_SIZE);
        JSONObject model = new JSONObject();
        model.put("invoice_list", new JSONArray(new ArrayList<>(rows.subList(Math.min(from, to), to))));
        model.put("is_next", to < rows.size());
        model.put("task_no", to < rows.size() ? String.valueOf(to) : null);
        return TaxCloudServer.bwOk(model);
    }

    private static JSONObject invoiceRow(TaxpayerModel taxpayer, JSONObject invoice) {
        return invoiceFields(taxpayer, invoice, commonRow(invoice));
    }

    /** The invoice's own fields (code, number, type, parties, amounts) put into a Bw row. */
    private static JSONObject invoiceFields(TaxpayerModel taxpayer, JSONObject invoice, JSONObject row) {
        row.put("invoice_code", invoice.getString("invoiceCode"));
        row.put("invoice_number", invoice.getString("invoiceNo"));
        row.put("invoice_type", bwType(invoice));
        row.put("billing_date", invoice.getString("invoiceDate"));
        row.put("buyer_tax_no", taxpayer.getTaxNo());
        row.put("buyer_name", invoice.getString("buyerName"));
        row.put("sales_tax_no", invoice.getString("salerTaxNo"));
        row.put("sales_tax_name", invoice.getString("salerName"));
        row.put("amount_tax", invoice.getBigDecimal("totalTaxAmount"));
        row.put("total_tax", invoice.getBigDecimal("totalAmount"));
        row.put("state", invoice.getString("invoiceStatus"));
        return row;
    }

    private static JSONObject customsRow(TaxpayerModel taxpayer, JSONObject invoice) {
        JSONObject row = commonRow(invoice);
        row.put("payment_cert_no", invoice.getString("invoiceNo"));
        row.put("filling_date", invoice.getString("invoiceDate"));
        row.put("trade_code_one", taxpayer.getTaxNo());
        row.put("trade_name_one", invoice.getString("buyerName"));
        return row;
    }

    /** Amount, effective tax, selection date and way (a selection is by check: certification_way "0"). */
    private static JSONObject commonRow(JSONObject invoice) {
        JSONObject row = new JSONObject();
        row.put("total_amount", invoice.getBigDecimal("invoiceAmount"));
        row.put("effective_tax", invoice.getBigDecimal("effectiveTaxAmount"));
        row.put("deductible_date", invoice.getString("selectTime").substring(0, 10).replace("-", ""));
        row.put("certification_type", "2".equals(invoice.getString("deductionPurpose")) ? "4" : "1");
        row.put("certification_way", "0");
        row.put("deductible", invoice.getString("selected"));
        return row;
    }

    /**
     * InputInvoicedataSync {taxNo}: the next SYNC_PAGE_SIZE of the taxpayer's invoices whose sync no receipt has
     * confirmed yet, under a new task, model {task_no, invoice_quantity, invoice_list}.
     */
    private static JSONObject dataSync(JSONObject request) {
        TaxpayerModel taxpayer = TaxCloudState.taxpayer(request.getString("taxNo"));
        if (taxpayer == null) {
            return noTaxpayer(request.getString("taxNo"));
        }
        List<JSONObject> page = new ArrayList<>();
        JSONArray rows = new JSONArray();
        String taskNo;
        synchronized (SYNC_TASKS) {
            Set<JSONObject> synced = SYNCED.computeIfAbsent(taxpayer,
                    t -> Collections.newSetFromMap(new IdentityHashMap<>()));
            for (JSONObject invoice : taxpayer.getInvoices()) {
                if (page.size() < SYNC_PAGE_SIZE && !synced.contains(invoice)) {
                    page.add(invoice);
                    rows.add(syncRow(taxpayer, invoice));
                }
            }
            taskNo = "SYNC" + (++taskSeq);
            SYNC_TASKS.put(taskNo, page);
        }
        JSONObject model = new JSONObject();
        model.put("task_no", taskNo);
        model.put("invoice_quantity", rows.size());
        model.put("invoice_list", rows);
        return TaxCloudServer.bwOk(model);
    }

    /** InputInvoicedataSyncresult {taxNo, task_no}: the receipt of a sync task; its invoices are not given again. */
    private static JSONObject dataSyncResult(JSONObject request) {
        TaxpayerModel taxpayer = TaxCloudState.taxpayer(request.getString("taxNo"));
        synchronized (SYNC_TASKS) {
            List<JSONObject> page = SYNC_TASKS.remove(request.getString("task_no"));
            if (taxpayer == null || page == null) {
                return TaxCloudServer.bwFail("2004", "任务不存在:" + request.getString("task_no"));
            }
            SYNCED.get(taxpayer).addAll(page);
        }
        return TaxCloudServer.bwOk(null);
    }

    /** A synced invoice: with its selection state (as in the deducted lists) when selected. */
    private static JSONObject syncRow(TaxpayerModel taxpayer, JSONObject invoice) {
        if ("1".equals(invoice.getString("selected"))) {
            return invoiceRow(taxpayer, invoice);
        }
        JSONObject row = new JSONObject();
        row.put("total_amount", invoice.getBigDecimal("invoiceAmount"));
        return invoiceFields(taxpayer, invoice, row);
    }

    private static String bwType(JSONObject invoice) {
        return BW_TYPES.getOrDefault(invoice.getString("invoiceType"), "99");
    }
}
