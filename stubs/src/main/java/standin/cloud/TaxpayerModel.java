/*
 * Stand-in for the invoice cloud and the tax channel server: what that side holds for one taxpayer (tax number):
 * the current tax period, the taxpayer's input invoices with their selection (deduction) state, the statistics
 * table and its status, and the login state. The channel routes (one class per channel) read and change it.
 */
package standin.cloud;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class TaxpayerModel {
    /** Statistics table status: none, created, confirmed. */
    public static final String TABLE_NONE = "0";
    public static final String TABLE_CREATED = "1";
    public static final String TABLE_CONFIRMED = "2";

    private final String taxNo;
    /** The current tax period, "yyyyMM". */
    private String skssq;
    /**
     * The taxpayer's input invoices, each as seeded: invoiceCode, invoiceNo, invoiceType (the invoice-cloud type
     * code), invoiceDate ("yyyy-MM-dd"), invoiceAmount, totalTaxAmount, totalAmount, salerName, salerTaxNo,
     * buyerName, and the selection state kept here: selected ("1"/"0"), deductionPurpose ("1" deduct, "2" not
     * deduct, "3" drawback), effectiveTaxAmount, selectTime, selectPeriod (the period it was selected in).
     */
    private final List<JSONObject> invoices = new ArrayList<>();
    /** Statistics table status per tax period. */
    private final Map<String, String> tableStatus = new LinkedHashMap<>();
    private boolean loggedIn;
    /** The channel account that must log in by hand (the login needs the manual page while not logged in). */
    private boolean manualLogin;

    public TaxpayerModel(String taxNo) {
        this.taxNo = taxNo;
    }

    /**
     * A taxpayer of the script's "remote" section: {"taxNo": ..., "skssq": "yyyyMM", "loggedIn": false,
     * "manualLogin": false, "invoices": [ {...} ]}.
     */
    static TaxpayerModel fromJson(JSONObject json) {
        TaxpayerModel model = new TaxpayerModel(json.getString("taxNo"));
        model.skssq = json.getString("skssq");
        model.loggedIn = json.getBooleanValue("loggedIn");
        model.manualLogin = json.getBooleanValue("manualLogin");
        JSONArray invoices = json.getJSONArray("invoices");
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject invoice = (JSONObject) invoices.getJSONObject(i).clone();
            invoice.putIfAbsent("selected", "0");
            model.invoices.add(invoice);
        }
        return model;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public synchronized String getSkssq() {
        return skssq;
    }

    public synchronized void setSkssq(String skssq) {
        this.skssq = skssq;
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    public synchronized void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public synchronized boolean isManualLogin() {
        return manualLogin;
    }

    /** The invoices themselves (the routes change their state in place). */
    public synchronized List<JSONObject> getInvoices() {
        return invoices;
    }

    /** The invoice with that code (may be empty for full-digital invoices) and number, or null. */
    public synchronized JSONObject findInvoice(String invoiceCode, String invoiceNo) {
        for (JSONObject invoice : invoices) {
            if (String.valueOf(invoice.getString("invoiceNo")).equals(invoiceNo)
                    && (invoiceCode == null || invoiceCode.isEmpty()
                    || invoiceCode.equals(invoice.getString("invoiceCode")))) {
                return invoice;
            }
        }
        return null;
    }

    /**
     * Selects (select true) or unselects an invoice in the current period for a deduction purpose. The error text
     * when it cannot be done, else null: an unknown invoice, a period whose statistics table is confirmed, a
     * selection of a selected invoice, an unselection of one that is not selected or selected for another purpose.
     */
    public synchronized String select(String invoiceCode, String invoiceNo, boolean select, String purpose,
            BigDecimal effectiveTaxAmount) {
        JSONObject invoice = findInvoice(invoiceCode, invoiceNo);
        if (invoice == null) {
            return "发票不存在:" + invoiceNo;
        }
        if (TABLE_CONFIRMED.equals(getTableStatus(skssq))) {
            return "当期已确认统计表，不能勾选:" + invoiceNo;
        }
        boolean selected = "1".equals(invoice.getString("selected"));
        if (select == selected && (!select || purpose.equals(invoice.getString("deductionPurpose")))) {
            return (select ? "发票已勾选:" : "发票未勾选:") + invoiceNo;
        }
        if (!select && !purpose.equals(invoice.getString("deductionPurpose"))) {
            return "发票勾选用途不符:" + invoiceNo;
        }
        invoice.put("selected", select ? "1" : "0");
        invoice.put("deductionPurpose", select ? purpose : null);
        invoice.put("effectiveTaxAmount", select ? (effectiveTaxAmount != null ? effectiveTaxAmount
                : invoice.getBigDecimal("totalTaxAmount")) : null);
        invoice.put("selectTime", select ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()) : null);
        invoice.put("selectPeriod", select ? skssq : null);
        return null;
    }

    /** The invoices selected in that period, for that purpose (null: any purpose). */
    public synchronized List<JSONObject> selectedIn(String period, String purpose) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject invoice : invoices) {
            if ("1".equals(invoice.getString("selected")) && period != null && period.equals(invoice.getString("selectPeriod"))
                    && (purpose == null || purpose.equals(invoice.getString("deductionPurpose")))) {
                list.add(invoice);
            }
        }
        return list;
    }

    /**
     * The statistics table's sums of a period: per type (typeOf an invoice; null leaves the invoice out), for each of
     * the purposes given, {count, invoice amount, effective tax} of the invoices selected in the period for it.
     */
    public synchronized Map<String, Map<String, BigDecimal[]>> statistics(String period,
            Function<JSONObject, String> typeOf, String... purposes) {
        Map<String, Map<String, BigDecimal[]>> byType = new LinkedHashMap<>();
        for (JSONObject invoice : selectedIn(period, null)) {
            String type = typeOf.apply(invoice);
            String purpose = invoice.getString("deductionPurpose");
            if (type == null || !Arrays.asList(purposes).contains(purpose)) {
                continue;
            }
            BigDecimal[] sums = byType.computeIfAbsent(type, t -> {
                Map<String, BigDecimal[]> zero = new LinkedHashMap<>();
                for (String p : purposes) {
                    zero.put(p, new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                }
                return zero;
            }).get(purpose);
            sums[0] = sums[0].add(BigDecimal.ONE);
            String[] keys = {"invoiceAmount", "effectiveTaxAmount"};
            for (int i = 0; i < keys.length; i++) {
                BigDecimal value = invoice.getBigDecimal(keys[i]);
                sums[i + 1] = value == null ? sums[i + 1] : sums[i + 1].add(value);
            }
        }
        return byType;
    }

    public synchronized String getTableStatus(String period) {
        return tableStatus.getOrDefault(period, TABLE_NONE);
    }

    public synchronized void setTableStatus(String period, String status) {
        tableStatus.put(period, status);
    }
}
