/*
 * Stand-in for the Lq (乐企) deduction gateway, the service the own code reaches through DispatchServiceHelper as
 * ("imc", "bdm", "DeductApiService", "send" | "downXmlFile"). It answers each api_type from the request and the
 * taxpayer's model in TaxCloudState (period, invoices with their selection state, statistics table status), and
 * keeps what is the channel's own: its batches (pclsh) with their results, its invoice download batches (lsh).
 */
package standin.cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Replies are {errcode, description, data}; an unknown tax number gives errcode "0204". Applies (SQCXDKTJ, SQQRDKTJ,
 * PLFPDKGX, PLHGJKSDKGX) change the taxpayer's state at once and give data.pclsh, so a batch is done when applied:
 * its result query (CXTJCLJG, CXQRTJCLJG, CXFPDKGXCLJG, CXHGJKSDKGXCLJG) answers the result.
 * The current-period lists are paged by {@link #PAGE_SIZE} rows. Invoice downloads: an apply (SQJXXFPXZ in/out,
 * SQJXFPCSHXZ initial, FPWJSQXZ files) gives data.lsh, its result (CXFPXZJG) and an increment task's (CXZLFPXZJG)
 * come in pages.
 */
public class LqDeductApi {
    static final int PAGE_SIZE = 2;

    private int sequence;
    /** pclsh → {nsrsbh, kind (the apply's api_type), data (the result)}. */
    private final Map<String, JSONObject> batches = new HashMap<>();
    /** Invoice download batches per taxpayer (lsh → the invoices), and the invoices increment tasks have had. */
    private final Map<TaxpayerModel, Map<String, List<JSONObject>>> downloads = new WeakHashMap<>();
    private final Map<TaxpayerModel, Set<JSONObject>> incremented = new WeakHashMap<>();

    public synchronized JSONObject send(JSONObject param) {
        String apiType = param.getString("api_type");
        TaxpayerModel taxpayer = TaxCloudState.taxpayer(param.getString("nsrsbh"));
        if (taxpayer == null) {
            return TaxCloudServer.result("0204", "税号不存在:" + param.getString("nsrsbh"));
        }
        switch (String.valueOf(apiType)) {
            case "HQDQSKSSQYDQSKSSQTJZT":
                JSONObject period = new JSONObject();
                period.put("skssq", taxpayer.getSkssq());
                period.put("tjzt", taxpayer.getTableStatus(taxpayer.getSkssq()));
                return ok(period);
            case "SQCXDKTJ":
                return apply(taxpayer, apiType, "1".equals(param.getString("sqbz"))
                        ? createTable(taxpayer) : cancelTable(taxpayer));
            case "SQQRDKTJ":
                return apply(taxpayer, apiType, "1".equals(param.getString("sqbz"))
                        ? confirmTable(taxpayer) : withdrawConfirm(taxpayer));
            case "PLFPDKGX":
            case "PLHGJKSDKGX":
                return select(taxpayer, apiType, param);
            case "CXTJCLJG":
                return batchResult(taxpayer, param.getString("pclsh"), "SQCXDKTJ");
            case "CXQRTJCLJG":
                return batchResult(taxpayer, param.getString("pclsh"), "SQQRDKTJ");
            case "CXFPDKGXCLJG":
                return batchResult(taxpayer, param.getString("pclsh"), "PLFPDKGX");
            case "CXHGJKSDKGXCLJG":
                return batchResult(taxpayer, param.getString("pclsh"), "PLHGJKSDKGX");
            case "HQDQSKSSQFPDKGXCLJG":
                return currentSelected(taxpayer, false, param.getIntValue("cxym"));
            case "HQDQSKSSQHGJKSDKGXCLJG":
                return currentSelected(taxpayer, true, param.getIntValue("cxym"));
            case "SQJXXFPXZ":
            case "SQJXFPCSHXZ":
                return applyDownload(taxpayer, param, "SQJXFPCSHXZ".equals(apiType) || !"2".equals(param.getString("sjlx")));
            case "CXFPXZJG":
            case "CXZLFPXZJG":
                return downloadResult(taxpayer, param, "CXZLFPXZJG".equals(apiType));
            default:
                return TaxCloudServer.result("9999", "不支持的api_type:" + apiType);
        }
    }

    /** FPWJSQXZ: an invoice file (XML) apply for invoices of the taxpayer; gives data.lsh, a download batch. */
    public synchronized JSONObject downXmlFile(JSONObject param) {
        TaxpayerModel taxpayer = TaxCloudState.taxpayer(param.getString("nsrsbh"));
        if (taxpayer == null) {
            return TaxCloudServer.result("0204", "税号不存在:" + param.getString("nsrsbh"));
        }
        JSONArray reqInvoices = param.getJSONArray("reqInvoices");
        List<JSONObject> invoices = new ArrayList<>();
        for (int i = 0; reqInvoices != null && i < reqInvoices.size(); i++) {
            String invoiceNo = reqInvoices.getJSONObject(i).getString("fphm");
            JSONObject invoice = taxpayer.findInvoice(null, invoiceNo);
            if (invoice == null) {
                return TaxCloudServer.result("0202", "发票不存在:" + invoiceNo);
            }
            invoices.add(invoice);
        }
        String lsh = newNo();
        downloads.computeIfAbsent(taxpayer, t -> new HashMap<>()).put(lsh, invoices);
        JSONObject data = new JSONObject();
        data.put("lsh", lsh);
        return ok(data);
    }

    /** Create: "01" done, "02" already created, "03" already confirmed; the table counts the selected invoices. */
    private JSONObject createTable(TaxpayerModel taxpayer) {
        String skssq = taxpayer.getSkssq();
        String status = taxpayer.getTableStatus(skssq);
        JSONObject data = new JSONObject();
        data.put("skssq", skssq);
        data.put("tjsj", now());
        if (TaxpayerModel.TABLE_CONFIRMED.equals(status)) {
            data.put("code", "03");
        } else if (TaxpayerModel.TABLE_CREATED.equals(status)) {
            data.put("code", "02");
        } else {
            taxpayer.setTableStatus(skssq, TaxpayerModel.TABLE_CREATED);
            data.put("code", "01");
            data.put("tjjg", statistics(taxpayer, skssq));
        }
        return data;
    }

    /** One row per fplx of the invoices selected for deduction: count and total effective tax. */
    private JSONArray statistics(TaxpayerModel taxpayer, String skssq) {
        JSONArray rows = new JSONArray();
        taxpayer.statistics(skssq, invoice -> invoice.getString("fplx"), "1").forEach((fplx, sums) -> {
            JSONObject row = new JSONObject();
            row.put("fplx", fplx);
            row.put("hjfs", sums.get("1")[0].intValue());
            row.put("hjyxdkse", sums.get("1")[2]);
            rows.add(row);
        });
        return rows;
    }

    /** Cancel: "01" done, "05" nothing to cancel, "10" confirmed. */
    private JSONObject cancelTable(TaxpayerModel taxpayer) {
        String status = taxpayer.getTableStatus(taxpayer.getSkssq());
        JSONObject data = new JSONObject();
        if (TaxpayerModel.TABLE_CONFIRMED.equals(status)) {
            data.put("code", "10");
        } else if (TaxpayerModel.TABLE_CREATED.equals(status)) {
            taxpayer.setTableStatus(taxpayer.getSkssq(), TaxpayerModel.TABLE_NONE);
            data.put("code", "01");
        } else {
            data.put("code", "05");
        }
        return data;
    }

    /** Confirm: "01" done, "07" not created, "08" already confirmed, "09" the period is the current month. */
    private JSONObject confirmTable(TaxpayerModel taxpayer) {
        String skssq = taxpayer.getSkssq();
        String status = taxpayer.getTableStatus(skssq);
        JSONObject data = new JSONObject();
        if (TaxpayerModel.TABLE_NONE.equals(status)) {
            data.put("jgzt", "07");
        } else if (TaxpayerModel.TABLE_CONFIRMED.equals(status)) {
            data.put("jgzt", "08");
        } else if (new SimpleDateFormat("yyyyMM").format(new Date()).equals(skssq)) {
            data.put("jgzt", "09");
        } else {
            taxpayer.setTableStatus(skssq, TaxpayerModel.TABLE_CONFIRMED);
            data.put("jgzt", "01");
        }
        return data;
    }

    /** Withdraw a confirmation: "01" done (the table is created again), "99" when it is not confirmed. */
    private JSONObject withdrawConfirm(TaxpayerModel taxpayer) {
        JSONObject data = new JSONObject();
        if (TaxpayerModel.TABLE_CONFIRMED.equals(taxpayer.getTableStatus(taxpayer.getSkssq()))) {
            taxpayer.setTableStatus(taxpayer.getSkssq(), TaxpayerModel.TABLE_CREATED);
            data.put("jgzt", "01");
        } else {
            data.put("jgzt", "99");
        }
        return data;
    }

    /**
     * PLFPDKGX (fpmx rows {kprq, fpdm, fphm, fplx}) and PLHGJKSDKGX (hgjksmx rows {jkshm, tfrq}); gxlxDm "01" select
     * and "02" unselect for deduction, "03"/"04" the same not for deduction. Each row's cljg: "01" done, "99" not.
     */
    private JSONObject select(TaxpayerModel taxpayer, String apiType, JSONObject param) {
        String gxlxDm = String.valueOf(param.getString("gxlxDm"));
        if (!gxlxDm.matches("0[1-4]")) {
            return TaxCloudServer.result("0202", "勾选类型错误:" + gxlxDm);
        }
        boolean select = "01".equals(gxlxDm) || "03".equals(gxlxDm);
        String purpose = gxlxDm.compareTo("02") <= 0 ? "1" : "2";
        boolean custom = "PLHGJKSDKGX".equals(apiType);
        JSONArray rows = param.getJSONArray(custom ? "hgjksmx" : "fpmx");
        JSONArray results = new JSONArray();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String code = custom ? "" : row.getString("fpdm");
            String number = row.getString(custom ? "jkshm" : "fphm");
            String error = taxpayer.select(code, number, select, purpose, null);
            if (error == null && select) {
                taxpayer.findInvoice(code, number).put("fplx", custom ? "6" : row.getString("fplx"));
            }
            JSONObject result = (JSONObject) row.clone();
            result.put("kprq", row.getString(custom ? "tfrq" : "kprq"));
            result.put("gxsj", now());
            result.put("cljg", error == null ? "01" : "99");
            result.put("cljgms", error == null ? "成功" : error);
            results.add(result);
        }
        JSONObject data = new JSONObject();
        data.put(custom ? "hgjksmx" : "fpmx", results);
        return apply(taxpayer, apiType, data);
    }

    private JSONObject apply(TaxpayerModel taxpayer, String kind, JSONObject result) {
        String pclsh = newNo();
        JSONObject batch = new JSONObject();
        batch.put("nsrsbh", taxpayer.getTaxNo());
        batch.put("kind", kind);
        batch.put("data", result);
        batches.put(pclsh, batch);
        JSONObject data = new JSONObject();
        data.put("pclsh", pclsh);
        return ok(data);
    }

    private JSONObject batchResult(TaxpayerModel taxpayer, String pclsh, String kind) {
        JSONObject batch = pclsh == null ? null : batches.get(pclsh);
        if (batch == null || !kind.equals(batch.getString("kind"))
                || !taxpayer.getTaxNo().equals(batch.getString("nsrsbh"))) {
            return TaxCloudServer.result("0202", "批次流水号不存在:" + pclsh);
        }
        return ok(JSON.parseObject(batch.getJSONObject("data").toJSONString()));
    }

    /** The invoices (customs bills: custom) selected in the current period, page cxym (from 1) of zys pages. */
    private JSONObject currentSelected(TaxpayerModel taxpayer, boolean custom, int cxym) {
        JSONArray rows = new JSONArray();
        for (JSONObject invoice : taxpayer.selectedIn(taxpayer.getSkssq(), null)) {
            if (custom != "21".equals(invoice.getString("invoiceType"))) {
                continue;
            }
            JSONObject row = new JSONObject();
            if (custom) {
                row.put("jkshm", invoice.getString("invoiceNo"));
                row.put("tfrq", invoice.getString("invoiceDate"));
            } else {
                row.put("fpdm", invoice.getString("invoiceCode"));
                row.put("fphm", invoice.getString("invoiceNo"));
                row.put("kprq", invoice.getString("invoiceDate"));
            }
            row.put("skssq", invoice.getString("selectPeriod"));
            row.put("gxsj", invoice.getString("selectTime"));
            row.put("fpzt", invoice.getString("invoiceStatus"));
            row.put("hxyt", "1".equals(invoice.getString("deductionPurpose")) ? "1" : "4");
            rows.add(row);
        }
        int from = Math.max(cxym - 1, 0) * PAGE_SIZE;
        JSONObject data = new JSONObject();
        data.put("zys", (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        data.put(custom ? "jkshm" : "fpmx", new JSONArray(rows.subList(Math.min(from, rows.size()),
                Math.min(from + PAGE_SIZE, rows.size()))));
        return ok(data);
    }

    /**
     * SQJXXFPXZ (sjlx "1" input, "2" output: the invoices the taxpayer sold, salerTaxNo) and SQJXFPCSHXZ (input): the
     * invoices dated kprqq..kprqz (each optional) of the types fplxs (comma list of invoice-cloud types; empty: all)
     * become a download batch; data.lsh.
     */
    private JSONObject applyDownload(TaxpayerModel taxpayer, JSONObject param, boolean input) {
        String from = param.getString("kprqq");
        String to = param.getString("kprqz");
        String types = param.getString("fplxs");
        List<JSONObject> invoices = new ArrayList<>();
        for (JSONObject invoice : taxpayer.getInvoices()) {
            String date = String.valueOf(invoice.getString("invoiceDate"));
            if (input != taxpayer.getTaxNo().equals(invoice.getString("salerTaxNo"))
                    && (from == null || date.compareTo(from) >= 0) && (to == null || date.compareTo(to) <= 0)
                    && (types == null || types.isEmpty() || Arrays.asList(types.split(",")).contains(invoice.getString("invoiceType")))) {
                invoices.add(invoice);
            }
        }
        String lsh = newNo();
        downloads.computeIfAbsent(taxpayer, t -> new HashMap<>()).put(lsh, invoices);
        JSONObject data = new JSONObject();
        data.put("lsh", lsh);
        return ok(data);
    }

    /**
     * CXFPXZJG: page cxym (from 1) of mys rows (default PAGE_SIZE) of batch lsh: data{zys, fpxx [the invoices with the
     * invoice cloud's fields, without their selection state]}. CXZLFPXZJG, the result of increment task lsh (sjlx as
     * above): on its first query the task takes the taxpayer's invoices of that data type that no increment task had.
     */
    private JSONObject downloadResult(TaxpayerModel taxpayer, JSONObject param, boolean increment) {
        Map<String, List<JSONObject>> batches = downloads.computeIfAbsent(taxpayer, t -> new HashMap<>());
        String lsh = param.getString("lsh");
        if (increment && lsh != null && !batches.containsKey(lsh)) {
            Set<JSONObject> had = incremented.computeIfAbsent(taxpayer, t -> Collections.newSetFromMap(new IdentityHashMap<>()));
            boolean input = !"2".equals(param.getString("sjlx"));
            List<JSONObject> invoices = new ArrayList<>();
            for (JSONObject invoice : taxpayer.getInvoices()) {
                if (input != taxpayer.getTaxNo().equals(invoice.getString("salerTaxNo")) && had.add(invoice)) {
                    invoices.add(invoice);
                }
            }
            batches.put(lsh, invoices);
        }
        List<JSONObject> invoices = lsh == null ? null : batches.get(lsh);
        if (invoices == null) {
            return TaxCloudServer.result("0202", "流水号不存在:" + lsh);
        }
        int size = param.getIntValue("mys") > 0 ? param.getIntValue("mys") : PAGE_SIZE;
        int from = Math.min(invoices.size(), Math.max(param.getIntValue("cxym") - 1, 0) * size);
        JSONArray rows = new JSONArray();
        for (JSONObject invoice : invoices.subList(from, Math.min(invoices.size(), from + size))) {
            JSONObject row = new JSONObject(new LinkedHashMap<>(invoice));
            row.keySet().removeAll(Arrays.asList("selected", "selectPeriod", "selectTime", "deductionPurpose",
                    "effectiveTaxAmount", "fplx"));
            rows.add(row);
        }
        JSONObject data = new JSONObject();
        data.put("zys", (invoices.size() + size - 1) / size);
        data.put("fpxx", rows);
        return ok(data);
    }

    private static JSONObject ok(JSONObject data) {
        JSONObject reply = TaxCloudServer.result("0000", "成功");
        reply.put("data", data);
        return reply;
    }

    /** The next batch or file apply number, "LQ" and a sequence: the n-th apply of this stand-in gives LQ0000000n. */
    private String newNo() {
        return String.format("LQ%08d", ++sequence);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
