/*
 * Stand-in for the invoice cloud's deduction channel of dkType 2 (the Holytax channel, reached by AwsFpyService
 * with an api key, /api/fpdk_*): its routes, answered from the taxpayer models in TaxCloudState (current period,
 * invoices with their selection state, statistics table status) and from what this channel keeps per taxpayer
 * (the incremental download's open tasks and the invoices its receipts confirmed, the applied in/out batches, the
 * confirmed drawback periods).
 */
package standin.cloud;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Requests are JSON bodies with taxNo; replies {errcode, description, data}. Refusals: unknown taxpayer "1101",
 * anything the channel cannot do "1102", an unknown in/out task "19999". Invoice rows are the seeded invoices with
 * their deduction state as authenticateFlag ("0" not selected, "1" selected, "2" selected in a period whose
 * statistics table is confirmed), deductionPurpose, effectiveTaxAmount, selectAuthenticateTime and taxPeriod.
 * Statistics status (createTjbbStatus): not created "01", created "02", confirmed "05".
 */
public final class HolytaxRoutes {

    /** Invoices per page of the incremental download (small, so a few seeded invoices show the paging). */
    private static final int HEAD_PAGE_SIZE = 3;

    /** What the channel keeps per taxpayer model, so that a new seed starts afresh. */
    private static final Map<TaxpayerModel, Channel> CHANNELS = new WeakHashMap<>();

    private static final class Channel {
        /** Invoices the incremental download (06) has handed out and a receipt (07) has confirmed. */
        final Set<JSONObject> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
        /** Open incremental tasks (taskNo) until their receipt (07), with the invoices each handed out. */
        final Map<String, List<JSONObject>> openTasks = new HashMap<>();
        /** Applied in/out batches by task number (rwh): the invoices, in order. */
        final Map<String, List<JSONObject>> fullBatches = new HashMap<>();
        final Set<String> drawbackConfirmed = new HashSet<>();
        /** Numbers the tasks in one sequence: incremental tasks "T<n>", in/out batches "R<n>" (requuid "Q<n>"). */
        int tasks;
    }

    private HolytaxRoutes() {
    }

    public static void register() {
        route("fpdk_taxperiod", HolytaxRoutes::taxPeriod);
        route("fpdk_invoices", HolytaxRoutes::invoices);
        route("fpdk_statistic", (taxpayer, request) -> statistic(taxpayer, taxpayer.getSkssq()));
        route("fpdk_statistic_create", HolytaxRoutes::create);
        route("fpdk_statistic_cancel", HolytaxRoutes::cancel);
        route("fpdk_statistic_confirm", HolytaxRoutes::confirm);
        route("fpdk_statistic_history", HolytaxRoutes::history);
        route("fpdk_gx_invoices", HolytaxRoutes::select);
        route("fpdk_full_apply", HolytaxRoutes::fullApply);
        route("fpdk_full_down", HolytaxRoutes::fullDown);
        route("fpdk_drawback_statistic", (taxpayer, request) -> drawback(taxpayer, request, false));
        route("fpdk_drawback_confirm", (taxpayer, request) -> drawback(taxpayer, request, true));
    }

    private static void route(String apiKey, BiFunction<TaxpayerModel, JSONObject, JSONObject> answer) {
        TaxCloudServer.route("/api/" + apiKey, (query, body) -> {
            JSONObject request = JSONObject.parseObject(body);
            TaxpayerModel taxpayer = TaxCloudState.taxpayer(request.getString("taxNo"));
            if (taxpayer == null) {
                return TaxCloudServer.result("1101", "纳税人不存在:" + request.getString("taxNo"));
            }
            synchronized (taxpayer) {
                return answer.apply(taxpayer, request);
            }
        });
    }

    private static synchronized Channel channel(TaxpayerModel taxpayer) {
        return CHANNELS.computeIfAbsent(taxpayer, t -> new Channel());
    }

    private static JSONObject ok(Object data) {
        JSONObject reply = TaxCloudServer.result("0000", "成功");
        reply.put("data", data);
        return reply;
    }

    private static JSONObject refuse(String description) {
        return TaxCloudServer.result("1102", description);
    }

    private static JSONObject taxPeriod(TaxpayerModel taxpayer, JSONObject request) {
        JSONObject data = new JSONObject();
        data.put("skssq", taxpayer.getSkssq());
        return ok(data);
    }

    /**
     * synctype 06: the next page of invoices no receipt has confirmed yet, under a new taskNo, with continueFlag "Y"
     * while more remain; 07: the receipt of task synccondition; 03: the invoices selected in period synccondition
     * ("yyyy-MM"); 04: the invoices dated in synccondition "start,end". 03 and 04 keep searchOpt.invoiceType only,
     * and leave out customs bills (type "21") unless jksbz is "1".
     */
    private static JSONObject invoices(TaxpayerModel taxpayer, JSONObject request) {
        String synctype = request.getString("synctype");
        String condition = request.getString("synccondition");
        Channel channel = channel(taxpayer);
        if ("06".equals(synctype)) {
            JSONArray rows = new JSONArray();
            List<JSONObject> page = new ArrayList<>();
            int left = 0;
            for (JSONObject invoice : taxpayer.getInvoices()) {
                if (channel.delivered.contains(invoice)) {
                    continue;
                }
                if (rows.size() == HEAD_PAGE_SIZE) {
                    left++;
                    continue;
                }
                page.add(invoice);
                rows.add(row(taxpayer, invoice, true));
            }
            JSONObject reply = ok(rows);
            if (!rows.isEmpty()) {
                String taskNo = "T" + (++channel.tasks);
                channel.openTasks.put(taskNo, page);
                reply.put("taskNo", taskNo);
            }
            reply.put("continueFlag", left > 0 ? "Y" : "N");
            return reply;
        }
        if ("07".equals(synctype)) {
            List<JSONObject> received = channel.openTasks.remove(condition);
            if (received == null) {
                return refuse("任务号不存在:" + condition);
            }
            channel.delivered.addAll(received);
            return ok(null);
        }
        List<JSONObject> invoices;
        if ("03".equals(synctype) && condition != null) {
            invoices = taxpayer.selectedIn(condition.replace("-", ""), null);
        } else if ("04".equals(synctype) && condition != null && condition.contains(",")) {
            String[] range = condition.split(",");
            invoices = new ArrayList<>();
            for (JSONObject invoice : taxpayer.getInvoices()) {
                String date = invoice.getString("invoiceDate");
                if (date != null && date.compareTo(range[0]) >= 0 && date.compareTo(range[1]) <= 0) {
                    invoices.add(invoice);
                }
            }
        } else {
            return refuse("不支持的同步类型或同步条件:" + synctype + "," + condition);
        }
        JSONObject searchOpt = request.getJSONObject("searchOpt");
        String type = searchOpt == null ? null : searchOpt.getString("invoiceType");
        JSONArray rows = new JSONArray();
        for (JSONObject invoice : invoices) {
            String invoiceType = invoice.getString("invoiceType");
            boolean customs = "21".equals(invoiceType);
            if (type != null && !type.isEmpty() ? type.equals(invoiceType) : !customs || "1".equals(request.getString("jksbz"))) {
                rows.add(row(taxpayer, invoice, true));
            }
        }
        return ok(rows);
    }

    /** The invoice as the channel gives it; with its deduction state when deduction is set. */
    private static JSONObject row(TaxpayerModel taxpayer, JSONObject invoice, boolean deduction) {
        JSONObject row = new JSONObject(new LinkedHashMap<>(invoice));
        boolean selected = "1".equals(row.remove("selected"));
        String period = (String) row.remove("selectPeriod");
        Object selectTime = row.remove("selectTime");
        if (!deduction) {
            row.remove("deductionPurpose");
            row.remove("effectiveTaxAmount");
            return row;
        }
        row.put("authenticateFlag", !selected ? "0"
                : TaxpayerModel.TABLE_CONFIRMED.equals(taxpayer.getTableStatus(period)) ? "2" : "1");
        row.put("selectAuthenticateTime", selectTime);
        row.put("taxPeriod", period);
        return row;
    }

    /** The statistics table of the period: its status and, per invoice type, the selected invoices' sums. */
    private static JSONObject statistic(TaxpayerModel taxpayer, String period) {
        String status = taxpayer.getTableStatus(period);
        JSONArray lines = new JSONArray();
        taxpayer.statistics(period, invoice -> invoice.getString("invoiceType"), "1", "2").forEach((type, sums) -> {
            JSONObject line = new JSONObject(new LinkedHashMap<>());
            line.put("invoiceType", type);
            sums.forEach((purpose, sum) -> {
                String prefix = "1".equals(purpose) ? "deductible" : "unDeductible";
                line.put(prefix + "Num", sum[0].intValue());
                line.put(prefix + "Amount", sum[1]);
                line.put(prefix + "Tax", sum[2]);
            });
            lines.add(line);
        });
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        data.put("taxPeriod", period);
        data.put("createTjbbStatus", TaxpayerModel.TABLE_CONFIRMED.equals(status) ? "05"
                : TaxpayerModel.TABLE_CREATED.equals(status) ? "02" : "01");
        data.put("tjxx", lines);
        return ok(data);
    }

    private static void add(JSONObject sums, String key, BigDecimal value) {
        if (value != null) {
            sums.put(key, sums.getBigDecimal(key).add(value));
        }
    }

    private static JSONObject create(TaxpayerModel taxpayer, JSONObject request) {
        String period = taxpayer.getSkssq();
        String status = taxpayer.getTableStatus(period);
        if (!TaxpayerModel.TABLE_NONE.equals(status)) {
            return refuse(TaxpayerModel.TABLE_CREATED.equals(status) ? "统计表已生成" : "统计表已确认签名");
        }
        taxpayer.setTableStatus(period, TaxpayerModel.TABLE_CREATED);
        return statistic(taxpayer, period);
    }

    /** Cancelling a confirmed table revokes the confirmation; cancelling a created one removes it. */
    private static JSONObject cancel(TaxpayerModel taxpayer, JSONObject request) {
        String period = taxpayer.getSkssq();
        String status = taxpayer.getTableStatus(period);
        if (TaxpayerModel.TABLE_NONE.equals(status)) {
            return refuse("统计表未生成，无需撤销");
        }
        taxpayer.setTableStatus(period, TaxpayerModel.TABLE_CONFIRMED.equals(status)
                ? TaxpayerModel.TABLE_CREATED : TaxpayerModel.TABLE_NONE);
        return statistic(taxpayer, period);
    }

    private static JSONObject confirm(TaxpayerModel taxpayer, JSONObject request) {
        String period = taxpayer.getSkssq();
        String status = taxpayer.getTableStatus(period);
        if (!TaxpayerModel.TABLE_CREATED.equals(status)) {
            return refuse(TaxpayerModel.TABLE_NONE.equals(status) ? "统计表未生成，不能确认签名" : "统计表已确认签名");
        }
        taxpayer.setTableStatus(period, TaxpayerModel.TABLE_CONFIRMED);
        return statistic(taxpayer, period);
    }

    /** A past period's table (taxPeriod yyyyMM, before the current period). */
    private static JSONObject history(TaxpayerModel taxpayer, JSONObject request) {
        String period = request.getString("taxPeriod");
        if (period == null || period.compareTo(taxpayer.getSkssq()) >= 0) {
            return refuse("所属期[" + period + "]不是往期");
        }
        return statistic(taxpayer, period);
    }

    /**
     * Selects (authenticateFlag "1") or unselects each invoice for deductionPurpose in the current period; customs
     * bills (billType "1") by customDeclarationNo. data.success and data.fail rows {invoiceCode, invoiceNo,
     * invoiceDate, selectResult ("1" done, "34" refused), description, selectTime}.
     */
    private static JSONObject select(TaxpayerModel taxpayer, JSONObject request) {
        boolean select = "1".equals(request.getString("authenticateFlag"));
        String purpose = request.getString("deductionPurpose");
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        JSONArray invoices = request.getJSONArray("invoices");
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String invoiceNo = invoice.getString("invoiceNo");
            if ("1".equals(request.getString("billType")) && invoiceNo == null) {
                invoiceNo = invoice.getString("customDeclarationNo");
            }
            String error = taxpayer.select(invoice.getString("invoiceCode"), invoiceNo, select, purpose,
                    invoice.getBigDecimal("effectiveTaxAmount"));
            JSONObject row = new JSONObject(new LinkedHashMap<>());
            row.put("invoiceCode", invoice.getString("invoiceCode"));
            row.put("invoiceNo", invoiceNo);
            row.put("invoiceDate", invoice.getString("invoiceDate"));
            row.put("selectResult", error == null ? "1" : "34");
            row.put("description", error == null ? "成功" : error);
            if (error == null) {
                JSONObject selected = taxpayer.findInvoice(invoice.getString("invoiceCode"), invoiceNo);
                row.put("selectTime", selected.getString("selectTime"));
                success.add(row);
            } else {
                fail.add(row);
            }
        }
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        data.put("success", success);
        data.put("fail", fail);
        return ok(data);
    }

    /**
     * Applies for the invoices dated kprqq..kprqz of the types fplxs (comma list, empty: all) and data types sjlxs
     * ("1" input; "2" output: the other seeded taxpayers' invoices whose salerTaxNo is this taxpayer; empty: both):
     * data{rwh, requuid}.
     */
    private static JSONObject fullApply(TaxpayerModel taxpayer, JSONObject request) {
        String start = request.getString("kprqq");
        String end = request.getString("kprqz");
        if (start == null || end == null) {
            return refuse("开票日期起止不能为空");
        }
        List<String> types = list(request.getString("fplxs"));
        List<String> dataTypes = list(request.getString("sjlxs"));
        List<JSONObject> candidates = new ArrayList<>();
        if (dataTypes.isEmpty() || dataTypes.contains("1")) {
            candidates.addAll(taxpayer.getInvoices());
        }
        if (dataTypes.isEmpty() || dataTypes.contains("2")) {
            for (TaxpayerModel buyer : TaxCloudState.taxpayers()) {
                for (JSONObject invoice : buyer == taxpayer ? Collections.<JSONObject>emptyList() : buyer.getInvoices()) {
                    if (taxpayer.getTaxNo().equals(invoice.getString("salerTaxNo"))) {
                        candidates.add(invoice);
                    }
                }
            }
        }
        List<JSONObject> invoices = new ArrayList<>();
        for (JSONObject invoice : candidates) {
            String date = invoice.getString("invoiceDate");
            if (date != null && date.compareTo(start) >= 0 && date.compareTo(end) <= 0
                    && (types.isEmpty() || types.contains(invoice.getString("invoiceType")))) {
                invoices.add(invoice);
            }
        }
        Channel channel = channel(taxpayer);
        String rwh = "R" + (++channel.tasks);
        channel.fullBatches.put(rwh, invoices);
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        data.put("rwh", rwh);
        data.put("requuid", "Q" + channel.tasks);
        return ok(data);
    }

    private static List<String> list(String text) {
        return text == null || text.trim().isEmpty() ? Collections.emptyList() : Arrays.asList(text.split(","));
    }

    /**
     * Step n (from 1) of batch rwh: its invoices (n-1)*fpsl .. n*fpsl, with their deduction state when dkxx is
     * "1". applyData{applyStatus ("3" data ready, "4" the batch has no invoices), continueFlag, pch (of the next
     * step)}, unFinishData (none here).
     */
    private static JSONObject fullDown(TaxpayerModel taxpayer, JSONObject request) {
        String rwh = request.getString("rwh");
        List<JSONObject> invoices = channel(taxpayer).fullBatches.get(rwh);
        if (invoices == null) {
            return TaxCloudServer.result("19999", "请确认任务号是否正确:" + rwh);
        }
        int step = Math.max(1, request.getIntValue("step"));
        int size = request.getIntValue("fpsl");
        if (size < 1) {
            return refuse("每页发票数量fpsl必须大于0");
        }
        int from = Math.min((step - 1) * size, invoices.size());
        int to = Math.min(from + size, invoices.size());
        JSONArray rows = new JSONArray();
        for (JSONObject invoice : invoices.subList(from, to)) {
            rows.add(row(taxpayer, invoice, "1".equals(request.getString("dkxx"))));
        }
        JSONObject applyData = new JSONObject(new LinkedHashMap<>());
        applyData.put("applyStatus", invoices.isEmpty() ? "4" : "3");
        applyData.put("continueFlag", to < invoices.size() ? "Y" : "N");
        applyData.put("pch", rwh + "-" + (step + 1));
        JSONObject reply = ok(rows);
        reply.put("applyData", applyData);
        reply.put("unFinishData", new JSONArray());
        return reply;
    }

    /**
     * The drawback statistics of taxPeriod (default the current period): the invoices selected for drawback
     * (purpose "3") per type {invoiceType, drawbackNum, drawbackAmount, drawbackTax}, confirmFlag "1" once
     * confirmed. Confirming needs an unconfirmed period with drawback invoices.
     */
    private static JSONObject drawback(TaxpayerModel taxpayer, JSONObject request, boolean confirm) {
        String period = request.getString("taxPeriod");
        if (period == null || period.isEmpty()) {
            period = taxpayer.getSkssq();
        }
        Map<String, JSONObject> byType = new LinkedHashMap<>();
        List<JSONObject> selected = taxpayer.selectedIn(period, "3");
        for (JSONObject invoice : selected) {
            JSONObject line = byType.computeIfAbsent(invoice.getString("invoiceType"), type -> {
                JSONObject sums = new JSONObject(new LinkedHashMap<>());
                sums.put("invoiceType", type);
                sums.put("drawbackNum", 0);
                sums.put("drawbackAmount", BigDecimal.ZERO);
                sums.put("drawbackTax", BigDecimal.ZERO);
                return sums;
            });
            line.put("drawbackNum", line.getIntValue("drawbackNum") + 1);
            add(line, "drawbackAmount", invoice.getBigDecimal("invoiceAmount"));
            add(line, "drawbackTax", invoice.getBigDecimal("effectiveTaxAmount"));
        }
        Set<String> confirmed = channel(taxpayer).drawbackConfirmed;
        if (confirm) {
            if (confirmed.contains(period)) {
                return refuse("退税统计表已确认:" + period);
            }
            if (selected.isEmpty()) {
                return refuse("没有退税勾选的发票:" + period);
            }
            confirmed.add(period);
        }
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        data.put("taxPeriod", period);
        data.put("confirmFlag", confirmed.contains(period) ? "1" : "0");
        data.put("tjxx", new JSONArray(new ArrayList<>(byType.values())));
        return ok(data);
    }
}
