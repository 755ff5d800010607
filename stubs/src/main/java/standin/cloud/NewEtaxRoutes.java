/*
 * Stand-in for the new e-tax channel (数电 electronic tax bureau, dkType "4") behind the invoice cloud: the e-tax
 * gateway paths "/api/fpdk/..." that AwsFpyService.allEPostAppJson reaches, the invoice-file download APIs
 * "/api/new_fpdk_inputDownloadFile..." of AwsFpyService.postAppJson, and the login service
 * ("imc", "bdm", "AllEInvoiceInputHelper", "checkLogin") called through DispatchServiceHelper. Every answer is
 * computed from the request and the taxpayer's model in TaxCloudState.
 */
package standin.cloud;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The tax number is the query parameter taxNo of every route. Replies are {errcode, description, data}: "0000"
 * done, "2001" unknown taxpayer, "2002" a bad request, "2003" refused in the taxpayer's present state.
 * <p>
 * Invoice lists page by PAGE_SIZE rows (dataFromIndex in, nextDataFromIndex and endFlag "false" while more
 * follow); their rows are the seeded invoice with authenticateFlag ("1" selected), deductionPurpose,
 * effectiveTaxAmount, taxPeriod (the period it was selected in) and selectAuthenticateTime. A customs bill is an
 * invoice of invoiceType "21" that carries its number as customDeclarationNo and as invoiceNo.
 * <p>
 * The statistics table of a period (createTjbbStatus "01" none, "02" created, "05" confirmed) counts the invoices
 * selected in it, per invoiceType: deductible* for purpose "1", unDeductible* for purpose "2" (Num, Amount = the
 * invoice amounts, Tax = the effective tax amounts). The drawback table of a month counts the invoices selected for
 * drawback (purpose "3") in that month.
 * <p>
 * Login: a taxpayer whose account must log in by hand (manualLogin) is sent to a manual login page, whose URL
 * (under the stand-in's base URL) is only named, not served; "/fpdk/etax/login/status" tells the login state.
 */
public final class NewEtaxRoutes {

    /** Rows per page of the invoice lists (small, so that the client pages). */
    static final int PAGE_SIZE = 2;

    private static final String CUSTOMS = "21";

    /** Per taxpayer model: the drawback tables confirmed (months) and the file download batches. */
    private static final Map<TaxpayerModel, List<String>> DRAWBACK_CONFIRMED = new WeakHashMap<>();
    private static final Map<TaxpayerModel, Map<String, List<JSONObject>>> FILE_BATCHES = new WeakHashMap<>();

    private static volatile String baseUrl;

    private interface Handler {
        JSONObject answer(TaxpayerModel taxpayer, JSONObject body);
    }

    private NewEtaxRoutes() {
    }

    public static void register() {
        on("/fpdk/getSkssq", (t, b) -> ok(one("skssq", t.getSkssq())));
        on("/fpdk/taxPeriod", NewEtaxRoutes::changePeriod);
        on("/fpdk/etax/login/status", (t, b) -> loginState(t));
        on("/fpdk/queryInvoice", list(false, (i, period) -> !"3".equals(purpose(i))));
        on("/fpdk/tsgx/queryInvoices", list(false, (i, period) -> "3".equals(purpose(i))));
        on("/fpdk/query/ygxInvoices", list(false, (i, period) -> selectedIn(i, period) && !"3".equals(purpose(i))));
        on("/fpdk/tsyt/ygxInvoices", list(false, (i, period) -> selectedIn(i, period) && "3".equals(purpose(i))));
        on("/fpdk/customBill/query", list(true, (i, period) -> true));
        on("/fpdk/query/ygxCustomBill", list(true, NewEtaxRoutes::selectedIn));
        on("/fpdk/dkgx/dqtjcx", (t, b) -> ok(table(t, t.getSkssq())));
        on("/fpdk/dkgx/scdktjbb", NewEtaxRoutes::createTable);
        on("/fpdk/dkgx/qxdktjbb", NewEtaxRoutes::cancelTable);
        on("/fpdk/dkgx/gxConfirm", NewEtaxRoutes::confirmTable);
        on("/fpdk/dkgx/wqtjcx", NewEtaxRoutes::pastTable);
        on("/fpdk/dkgx/gxInvoices", select("1", false));
        on("/fpdk/bdkgx/gxInvoices", select("2", false));
        on("/fpdk/tsgx/gxInvoices", select("3", false));
        on("/fpdk/customBill/dkgx", select("1", true));
        on("/fpdk/customBill/bdkgx", select("2", true));
        on("/fpdk/queryFullInvoices", NewEtaxRoutes::fullInvoices);
        on("/fpdk/tsgx/querytsytb", NewEtaxRoutes::drawbackTable);
        on("/fpdk/tsgx/tsytComfirm", NewEtaxRoutes::drawbackConfirm);
        TaxCloudServer.route("/api/new_fpdk_inputDownloadFileApply", (q, body) -> forTaxpayer(q,
                t -> fileApply(t, JSON.parseArray(body))));
        TaxCloudServer.route("/api/new_fpdk_inputDownloadFileQuery", (q, body) -> forTaxpayer(q,
                t -> fileQuery(t, JSON.parseObject(body))));
    }

    /** The login service, answering for the manual login page under the stand-in's base URL. */
    public static AllEInvoiceInputHelper loginHelper(String url) {
        baseUrl = url;
        return new AllEInvoiceInputHelper();
    }

    /** ("imc", "bdm", "AllEInvoiceInputHelper"): the e-tax client's login. */
    public static class AllEInvoiceInputHelper {
        /**
         * {taxNo, account, checkAuth, operationType, fpdkType}: a taxpayer that is logged in, or that may log in
         * without the manual page (which logs it in), gets data {skssq, needLogin "0"}; one whose account must log
         * in by hand gets data {needLogin "1", loginWebUrl, longLinkName}. The reply is JSON text.
         */
        public String checkLogin(JSONObject param) {
            TaxpayerModel taxpayer = TaxCloudState.taxpayer(param.getString("taxNo"));
            if (taxpayer == null) {
                return TaxCloudServer.result("2001", "账号不存在:" + param.getString("account")).toJSONString();
            }
            if (!taxpayer.isManualLogin()) {
                taxpayer.setLoggedIn(true);
            }
            return loginState(taxpayer).toJSONString();
        }
    }

    private static JSONObject loginState(TaxpayerModel taxpayer) {
        JSONObject data = new JSONObject();
        if (taxpayer.isLoggedIn()) {
            data.put("skssq", taxpayer.getSkssq());
            data.put("needLogin", "0");
        } else {
            data.put("needLogin", "1");
            data.put("loginWebUrl", baseUrl + "/etax/login?taxNo=" + taxpayer.getTaxNo());
            data.put("longLinkName", "etax-" + taxpayer.getTaxNo());
        }
        return ok(data);
    }

    private static void on(String requestPath, Handler handler) {
        TaxCloudServer.route("/api" + requestPath,
                (q, body) -> forTaxpayer(q, t -> handler.answer(t, JSON.parseObject(body))));
    }

    private static JSONObject forTaxpayer(Map<String, String> query, Function<TaxpayerModel, JSONObject> answer) {
        TaxpayerModel taxpayer = TaxCloudState.taxpayer(query.get("taxNo"));
        return taxpayer == null ? TaxCloudServer.result("2001", "纳税人不存在:" + query.get("taxNo")) : answer.apply(taxpayer);
    }

    /** {Bghskssq yyyyMM}: the new current period. */
    private static JSONObject changePeriod(TaxpayerModel t, JSONObject body) {
        String period = body.getString("Bghskssq");
        if (period == null || !period.matches("\\d{4}(0[1-9]|1[0-2])")) {
            return TaxCloudServer.result("2002", "所属期格式错误:" + period);
        }
        t.setSkssq(period);
        return ok(one("skssq", period));
    }

    /**
     * An invoice list: the customs bills or the other invoices that pass the path's filter (given the period
     * searchOpt.taxPeriod, else synccondition); with searchOpt.filterByInvoiceDate, invoiceDate within
     * startTime..endTime; searchOpt.invoiceType and customDeclarationNo when given.
     */
    private static Handler list(boolean customs, BiPredicate<JSONObject, String> filter) {
        return (t, body) -> {
            JSONObject opt = body.getJSONObject("searchOpt") == null ? new JSONObject() : body.getJSONObject("searchOpt");
            String period = opt.getString("taxPeriod") != null ? opt.getString("taxPeriod")
                    : String.valueOf(body.getString("synccondition")).replace("-", "");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject invoice : t.getInvoices()) {
                if (filter.test(invoice, period) && customs == CUSTOMS.equals(invoice.getString("invoiceType"))
                        && matches(opt, "invoiceType", invoice) && matches(opt, "customDeclarationNo", invoice)
                        && (!opt.getBooleanValue("filterByInvoiceDate") || inRange(opt, invoice))) {
                    rows.add(row(invoice));
                }
            }
            int from = Math.min(rows.size(), body.getIntValue("dataFromIndex"));
            int to = Math.min(rows.size(), from + PAGE_SIZE);
            JSONObject reply = ok(new JSONArray(new ArrayList<>(rows.subList(from, to))));
            String serialNo = body.getString("serialNo");
            reply.put("serialNo", serialNo == null || serialNo.isEmpty() ? java.util.UUID.randomUUID().toString() : serialNo);
            reply.put("nextDataFromIndex", to);
            reply.put("nextDataIndex", to / PAGE_SIZE);
            reply.put("endFlag", String.valueOf(to >= rows.size()));
            return reply;
        };
    }

    private static boolean selectedIn(JSONObject invoice, String period) {
        return purpose(invoice) != null && period.equals(invoice.getString("selectPeriod"));
    }

    private static JSONObject createTable(TaxpayerModel t, JSONObject body) {
        String period = t.getSkssq();
        if (TaxpayerModel.TABLE_CONFIRMED.equals(t.getTableStatus(period))) {
            return TaxCloudServer.result("2003", "当期统计表已确认，不能重新生成");
        }
        if (t.selectedIn(period, null).isEmpty()) {
            return TaxCloudServer.result("2003", "没有符合条件的记录, 请先勾选发票，然后生成统计报表");
        }
        t.setTableStatus(period, TaxpayerModel.TABLE_CREATED);
        return ok(table(t, period));
    }

    private static JSONObject cancelTable(TaxpayerModel t, JSONObject body) {
        String status = t.getTableStatus(t.getSkssq());
        if (!TaxpayerModel.TABLE_CREATED.equals(status)) {
            return TaxCloudServer.result("2003", TaxpayerModel.TABLE_NONE.equals(status) ? "当期未生成统计表" : "统计表已确认，不能撤销");
        }
        t.setTableStatus(t.getSkssq(), TaxpayerModel.TABLE_NONE);
        return ok(table(t, t.getSkssq()));
    }

    private static JSONObject confirmTable(TaxpayerModel t, JSONObject body) {
        String status = t.getTableStatus(t.getSkssq());
        if (!TaxpayerModel.TABLE_CREATED.equals(status)) {
            return TaxCloudServer.result("2003", TaxpayerModel.TABLE_NONE.equals(status) ? "请先生成统计表" : "统计表已确认");
        }
        t.setTableStatus(t.getSkssq(), TaxpayerModel.TABLE_CONFIRMED);
        return ok(table(t, t.getSkssq()));
    }

    /** {taxPeriod yyyyMM} before the current period: that period's table, its rows as tjInfoArr, totals as tjInfo. */
    private static JSONObject pastTable(TaxpayerModel t, JSONObject body) {
        String period = body.getString("taxPeriod");
        if (period == null || !period.matches("\\d{6}") || period.compareTo(t.getSkssq()) >= 0) {
            return TaxCloudServer.result("2002", "只能查询往期统计表:" + period);
        }
        JSONObject data = table(t, period);
        JSONObject total = zeroRow(null, "deductible", "unDeductible");
        total.remove("invoiceType");
        for (Object row : data.getJSONArray("tjInfoArr")) {
            total.keySet().forEach(key -> add(total, key, ((JSONObject) row).getBigDecimal(key)));
        }
        data.put("tjInfo", total);
        return ok(data);
    }

    private static JSONObject table(TaxpayerModel t, String period) {
        String status = t.getTableStatus(period);
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        data.put("taxPeriod", period);
        data.put("createTjbbStatus", TaxpayerModel.TABLE_CREATED.equals(status) ? "02"
                : TaxpayerModel.TABLE_CONFIRMED.equals(status) ? "05" : "01");
        data.put("isAllowQxTj", TaxpayerModel.TABLE_CREATED.equals(status));
        data.put("isAllowQrtj", TaxpayerModel.TABLE_CREATED.equals(status));
        data.put("isAllowGxInvoice", !TaxpayerModel.TABLE_CONFIRMED.equals(status));
        JSONArray rows = new JSONArray();
        t.statistics(period, invoice -> invoice.getString("invoiceType"), "1", "2").forEach((type, sums) -> {
            JSONObject row = zeroRow(type);
            sums.forEach((purpose, sum) -> {
                String prefix = "1".equals(purpose) ? "deductible" : "unDeductible";
                row.put(prefix + "Num", sum[0]);
                row.put(prefix + "Amount", sum[1]);
                row.put(prefix + "Tax", sum[2]);
            });
            rows.add(row);
        });
        data.put("tjInfoArr", rows);
        return data;
    }

    /** {invoices [...], authenticateFlag 1 select / 0 unselect}: data {success [...], fail [...]}. */
    private static Handler select(String purpose, boolean customs) {
        return (t, body) -> {
            JSONArray invoices = body.getJSONArray("invoices");
            if (invoices == null || invoices.isEmpty()) {
                return TaxCloudServer.result("2002", "发票不能为空");
            }
            JSONArray success = new JSONArray();
            JSONArray fail = new JSONArray();
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject in = invoices.getJSONObject(i);
                String number = customs ? in.getString("customDeclarationNo") : in.getString("invoiceNo");
                String error = t.select(customs ? null : in.getString("invoiceCode"), number,
                        body.getIntValue("authenticateFlag") == 1, purpose, in.getBigDecimal("effectiveTaxAmount"));
                JSONObject out = new JSONObject(new LinkedHashMap<>());
                out.put("invoiceCode", in.getString("invoiceCode"));
                out.put(customs ? "customDeclarationNo" : "invoiceNo", number);
                out.put("invoiceDate", in.getString("invoiceDate"));
                out.put("selectResult", error == null ? "1" : "34");
                out.put("description", error == null ? "成功" : error);
                if (error == null) {
                    out.put("selectTime", t.findInvoice(customs ? null : in.getString("invoiceCode"), number)
                            .getString("selectTime"));
                }
                (error == null ? success : fail).add(out);
            }
            JSONObject data = new JSONObject();
            data.put("success", success);
            data.put("fail", fail);
            return ok(data);
        };
    }

    /**
     * searchOpt {startTime, endTime, dataType "1" input / "2" output, pageNo, pageSize, invoiceType, invoiceNo,
     * qdInvoiceNo}: the page of invoices dated within the range (output: those the taxpayer sold).
     */
    private static JSONObject fullInvoices(TaxpayerModel t, JSONObject body) {
        JSONObject opt = body.getJSONObject("searchOpt");
        if (opt == null || opt.getString("startTime") == null || opt.getString("endTime") == null) {
            return TaxCloudServer.result("2002", "开票日期起止不能为空");
        }
        boolean output = "2".equals(opt.getString("dataType"));
        String number = opt.getString("qdInvoiceNo") != null && !opt.getString("qdInvoiceNo").isEmpty()
                ? opt.getString("qdInvoiceNo") : opt.getString("invoiceNo");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject invoice : t.getInvoices()) {
            if (output == t.getTaxNo().equals(invoice.getString("salerTaxNo")) && inRange(opt, invoice)
                    && matches(opt, "invoiceType", invoice) && (number == null || number.isEmpty()
                    || number.equals(invoice.getString("invoiceNo")))) {
                rows.add(row(invoice));
            }
        }
        int pageNo = Math.max(1, opt.getIntValue("pageNo"));
        int pageSize = opt.getIntValue("pageSize") > 0 ? opt.getIntValue("pageSize") : 100;
        int from = Math.min(rows.size(), (pageNo - 1) * pageSize);
        JSONObject reply = ok(new JSONArray(new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + pageSize)))));
        reply.put("pageNo", pageNo);
        reply.put("pageSize", pageSize);
        reply.put("totalElement", rows.size());
        return reply;
    }

    /** {taxPeriod yyyyMM}: the invoices selected for drawback in that month, per invoiceType, and confirmFlag. */
    private static JSONObject drawbackTable(TaxpayerModel t, JSONObject body) {
        String month = body.getString("taxPeriod");
        if (month == null || !month.matches("\\d{6}")) {
            return TaxCloudServer.result("2002", "所属期格式错误:" + month);
        }
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject invoice : drawbackIn(t, month)) {
            JSONObject row = rows.computeIfAbsent(invoice.getString("invoiceType"), type -> zeroRow(type, "drawback"));
            add(row, "drawbackNum", BigDecimal.ONE);
            add(row, "drawbackAmount", invoice.getBigDecimal("invoiceAmount"));
            add(row, "drawbackTax", invoice.getBigDecimal("effectiveTaxAmount"));
        }
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        data.put("taxPeriod", month);
        synchronized (DRAWBACK_CONFIRMED) {
            data.put("confirmFlag", DRAWBACK_CONFIRMED.getOrDefault(t, new ArrayList<>()).contains(month) ? "1" : "0");
        }
        data.put("tjInfoArr", new JSONArray(new ArrayList<>(rows.values())));
        return ok(data);
    }

    /**
     * {taxPeriod yyyyMM, by default the current month}: confirms that month's drawback table, which must have
     * invoices and not be confirmed yet.
     */
    private static JSONObject drawbackConfirm(TaxpayerModel t, JSONObject body) {
        String month = body.getString("taxPeriod") != null ? body.getString("taxPeriod")
                : new java.text.SimpleDateFormat("yyyyMM").format(new java.util.Date());
        if (month == null || drawbackIn(t, month).isEmpty()) {
            return TaxCloudServer.result("2003", "没有可确认的退税勾选发票:" + month);
        }
        synchronized (DRAWBACK_CONFIRMED) {
            List<String> months = DRAWBACK_CONFIRMED.computeIfAbsent(t, k -> new ArrayList<>());
            if (months.contains(month)) {
                return TaxCloudServer.result("2003", "退税统计表已确认:" + month);
            }
            months.add(month);
        }
        return ok(one("taxPeriod", month));
    }

    private static List<JSONObject> drawbackIn(TaxpayerModel t, String month) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject invoice : t.getInvoices()) {
            String selectTime = invoice.getString("selectTime");
            if ("3".equals(purpose(invoice)) && selectTime != null
                    && selectTime.replace("-", "").startsWith(month)) {
                list.add(invoice);
            }
        }
        return list;
    }

    /**
     * A JSON array of invoices {invoiceCode, invoiceNo}: data {batchNo (the taxpayer's batches numbered WJ0001 on),
     * fail [the numbers it does not know]}.
     */
    private static JSONObject fileApply(TaxpayerModel t, JSONArray invoices) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray fail = new JSONArray();
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject in = invoices.getJSONObject(i);
            JSONObject invoice = t.findInvoice(in.getString("invoiceCode"), in.getString("invoiceNo"));
            if (invoice == null) {
                fail.add(in.getString("invoiceNo"));
            } else {
                found.add(invoice);
            }
        }
        if (found.isEmpty()) {
            return TaxCloudServer.result("2003", "发票不存在:" + fail);
        }
        String batchNo;
        synchronized (FILE_BATCHES) {
            Map<String, List<JSONObject>> batches = FILE_BATCHES.computeIfAbsent(t, k -> new HashMap<>());
            batchNo = String.format("WJ%04d", batches.size() + 1);
            batches.put(batchNo, found);
        }
        JSONObject data = one("batchNo", batchNo);
        data.put("fail", fail);
        return ok(data);
    }

    /** {batchNo}: data {batchNo, files [{invoiceCode, invoiceNo, fileType "xml", fileName, fileContent base64}]}. */
    private static JSONObject fileQuery(TaxpayerModel t, JSONObject body) {
        List<JSONObject> invoices;
        synchronized (FILE_BATCHES) {
            invoices = FILE_BATCHES.getOrDefault(t, new HashMap<>()).get(body.getString("batchNo"));
        }
        if (invoices == null) {
            return TaxCloudServer.result("2003", "批次不存在:" + body.getString("batchNo"));
        }
        JSONArray files = new JSONArray();
        for (JSONObject invoice : invoices) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Invoice>");
            row(invoice).forEach((k, v) -> xml.append('<').append(k).append('>').append(v == null ? "" : v)
                    .append("</").append(k).append('>'));
            xml.append("</Invoice>");
            JSONObject file = new JSONObject(new LinkedHashMap<>());
            file.put("invoiceCode", invoice.getString("invoiceCode"));
            file.put("invoiceNo", invoice.getString("invoiceNo"));
            file.put("fileType", "xml");
            file.put("fileName", invoice.getString("invoiceNo") + ".xml");
            file.put("fileContent", Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8)));
            files.add(file);
        }
        JSONObject data = one("batchNo", body.getString("batchNo"));
        data.put("files", files);
        return ok(data);
    }

    private static JSONObject row(JSONObject invoice) {
        JSONObject row = new JSONObject(new LinkedHashMap<>());
        row.putAll(invoice);
        row.remove("selected");
        row.remove("selectPeriod");
        row.remove("selectTime");
        row.put("authenticateFlag", "1".equals(invoice.getString("selected")) ? "1" : "0");
        row.put("taxPeriod", invoice.getString("selectPeriod"));
        row.put("selectAuthenticateTime", invoice.getString("selectTime"));
        return row;
    }

    private static String purpose(JSONObject invoice) {
        return "1".equals(invoice.getString("selected")) ? invoice.getString("deductionPurpose") : null;
    }

    private static boolean matches(JSONObject opt, String key, JSONObject invoice) {
        String wanted = opt.getString(key);
        return wanted == null || wanted.isEmpty() || wanted.equals(invoice.getString(key));
    }

    private static boolean inRange(JSONObject opt, JSONObject invoice) {
        String date = String.valueOf(invoice.getString("invoiceDate"));
        String start = opt.getString("startTime");
        String end = opt.getString("endTime");
        return (start == null || date.compareTo(start.substring(0, Math.min(10, start.length()))) >= 0)
                && (end == null || date.compareTo(end.substring(0, Math.min(10, end.length()))) <= 0);
    }

    private static JSONObject zeroRow(String invoiceType, String... prefixes) {
        JSONObject row = new JSONObject(new LinkedHashMap<>());
        row.put("invoiceType", invoiceType);
        for (String prefix : prefixes) {
            row.put(prefix + "Num", BigDecimal.ZERO);
            row.put(prefix + "Amount", BigDecimal.ZERO);
            row.put(prefix + "Tax", BigDecimal.ZERO);
        }
        return row;
    }

    private static void add(JSONObject row, String key, BigDecimal value) {
        row.put(key, row.getBigDecimal(key).add(value == null ? BigDecimal.ZERO : value));
    }

    private static JSONObject one(String key, Object value) {
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        data.put(key, value);
        return data;
    }

    private static JSONObject ok(Object data) {
        JSONObject reply = TaxCloudServer.result("0000", "成功");
        reply.put("data", data);
        return reply;
    }
}
