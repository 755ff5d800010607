/*
 * Works only on local rows. updateDeduction, getLqStatisticsInfo and queryTaxPeriodInvoices select
 * already-selected invoices through querySelectedInvoices. getLqStatisticsInfo also derives the
 * table state from the latest matching type-6 log and totals invoices per type with sumByType.
 * inserSelectLog writes such a log row, and createStatisticsSheet renders per-type rows into an
 * Excel sheet. Periods travel as yyyyMM strings and become the month's first day through
 * toPeriodDate, which yields null for anything that does not match. A null period means
 * querySelectedInvoices applies no period filter. getAwsType maps invoice type ids to cloud type
 * codes.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductInvoiceTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 抵扣统计的本地数据：统计表操作日志（rim_select_log，select_type 6），发票池（rim_invoice）中已勾选发票的认证标志，
 * 乐企渠道按本地数据给出的当期统计表与往期勾选发票，批量抵扣导出的统计表页。
 */
public class DeductStatisticsService {

    private static final Log LOGGER = LogFactory.getLog(DeductStatisticsService.class);

    /** 统计表日志的勾选类型 */
    private static final String STATISTICS_SELECT_TYPE = "6";

    /** 已勾选（1）与已确认签名（2）的认证标志 */
    private static final String[] SELECTED_FLAGS = {"1", "2"};

    /**
     * The only columns querySelectedInvoices returns. Any field that sumByType or
     * queryTaxPeriodInvoices reads must be listed here.
     */
    private static final String INVOICE_FIELDS = "invoice_code,invoice_no,invoice_date,invoice_type,invoice_amount,"
            + "total_tax_amount,effective_tax_amount,authenticate_flag,deduction_purpose,select_time,tax_period,buyer_tax_no";

    /**
     * 统计表确认（2）或撤销（1）后，更新税号当期已勾选发票的认证标志。当期为当前所属期，渠道未给出时为已勾选发票中最近的所属期
     *
     * @param taxNo            税号
     * @param authenticateFlag 认证标志
     */
    public static void updateDeduction(String taxNo, String authenticateFlag) {
        // Null when the channel gives no current period or gives one that is not yyyyMM, which
        // triggers the fallback scan below.
        Date taxPeriod = toPeriodDate(DeductionConstant.getSkssq(taxNo));
        if (taxPeriod == null) {
            // Scans every selected invoice of the tax number, across all periods, and keeps the
            // latest tax_period. For example, invoices in two different months leave the later
            // month.
            for (DynamicObject invoice : querySelectedInvoices(taxNo, null)) {
                Date period = invoice.getDate("tax_period");
                if (period != null && (taxPeriod == null || period.after(taxPeriod))) {
                    taxPeriod = period;
                }
            }
        }
        // With no period from either source, nothing is updated.
        if (taxPeriod == null) {
            LOGGER.info("{}没有已勾选的发票", taxNo);
            return;
        }
        // Only invoices flagged 1 or 2 change, so a confirm moves them to 2 and a cancel moves
        // them back to 1.
        int count = new DeductInvoiceOperateService().updateAuthenticateFlag(authenticateFlag, taxNo, taxPeriod, SELECTED_FLAGS);
        LOGGER.info("{}更新认证标志为{}:{}张", taxNo, authenticateFlag, count);
    }

    /**
     * 乐企当期统计表，按本地数据：所属期为当前所属期（渠道未给出时为本月），状态取记于该所属期最近一条成功或处理中的统计表日志，
     * 统计行按该所属期已勾选的发票汇总
     *
     * @param taxNo 税号
     * @param orgId 组织
     * @return {errcode, description, data{taxPeriod, createTjbbStatus, isAllowQxTj, isAllowQrtj, isAllowGxInvoice,
     * allowChangeSsqBySeason, updateTime, tjxx[], tjInfoArr[]}}
     */
    public static JSONObject getLqStatisticsInfo(String taxNo, Long orgId) {
        // 统计表日志记的是当前所属期，渠道未给出时为空
        Date logPeriod = toPeriodDate(DeductionConstant.getSkssq(taxNo));
        // The display period falls back to the current month, but the log filter below then looks
        // for logs saved with no period at all.
        String taxPeriod = logPeriod == null ? DateUtils.format(new Date(), "yyyyMM") : DateUtils.format(logPeriod, "yyyyMM");
        String status = StatisticsStatusEnum.UN_CREATE.getCode();
        Date updateTime = null;
        // Only successful (1) or in-progress (3) type-6 logs count. Failed operations never change
        // the shown state.
        QFilter filter = new QFilter("tax_no", "=", taxNo).and("select_type", "=", STATISTICS_SELECT_TYPE)
                .and(logPeriod == null ? new QFilter("tax_period", "is null") : new QFilter("tax_period", "=", logPeriod))
                .and("handle_status", "in", new String[]{"1", "3"});
        // Returns every matching log row. The next line picks the last one.
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_select_log", "operate_type,handle_status,update_time", filter.toArray());
        // 日志按创建的先后，最后一条为最近的操作
        DynamicObject lastLog = logs.isEmpty() ? null : logs.get(logs.size() - 1);
        if (lastLog != null) {
            // Decides between the in-progress and finished state for each operation below.
            boolean handling = "3".equals(lastLog.getString("handle_status"));
            switch (lastLog.getString("operate_type")) {
                case "7":
                    // A finished generate (7) means created and awaiting confirmation, unless the
                    // current-month rule just below turns it into a pre-statistic.
                    status = handling ? StatisticsStatusEnum.CREATEING.getCode() : StatisticsStatusEnum.CREATED_CONFIRM.getCode();
                    // 本月的统计为预统计，与乐企渠道一致
                    if (!handling && taxPeriod.equals(DateUtils.format(new Date(), "yyyyMM"))) {
                        status = StatisticsStatusEnum.PRE_CREATED.getCode();
                    }
                    break;
                // A cancel (-7) still running shows as being created. A finished cancel returns to
                // the not-created state.
                case "-7":
                    status = handling ? StatisticsStatusEnum.CREATEING.getCode() : StatisticsStatusEnum.UN_CREATE.getCode();
                    break;
                // A confirm (8) shows as authenticating while running and as confirmed once done.
                case "8":
                    status = handling ? StatisticsStatusEnum.AUTHENTICATEING.getCode() : StatisticsStatusEnum.CONFIRMED.getCode();
                    break;
                // Any other operation type keeps the not-created state, although its update time
                // is still shown.
                default:
                    break;
            }
            updateTime = lastLog.getDate("update_time");
        }
        JSONArray tjxx = new JSONArray();
        // taxPeriod is always yyyyMM here, so the invoice totals are filtered to that month even
        // when the logs were looked up with a null period.
        tjxx.addAll(sumByType(querySelectedInvoices(taxNo, toPeriodDate(taxPeriod))).values());

        JSONObject data = new JSONObject();
        data.put("taxPeriod", taxPeriod);
        data.put("createTjbbStatus", status);
        // Cancelling is allowed for created or pre-created tables. Confirming is allowed only for
        // created ones. Selecting invoices is allowed only when no table exists.
        data.put("isAllowQxTj", StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(status)
                || StatisticsStatusEnum.PRE_CREATED.getCode().equals(status));
        data.put("isAllowQrtj", StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(status));
        data.put("isAllowGxInvoice", StatisticsStatusEnum.UN_CREATE.getCode().equals(status));
        data.put("allowChangeSsqBySeason", false);
        data.put("updateTime", updateTime == null ? "" : DateUtils.format(updateTime, DateUtils.YYYY_MM_DD_HH_MM_SS));
        data.put("tjxx", tjxx);
        // The same array is exposed under both keys, so callers reading either name get identical
        // rows.
        data.put("tjInfoArr", tjxx);
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 往期勾选发票：税号在该所属期已勾选或已确认的本地发票（可勾选抵扣的类型）
     *
     * @param taxNo     税号
     * @param taxPeriod 所属期 yyyy-MM 或 yyyyMM
     * @return {errcode, description, data[invoice...]}
     */
    public static JSONObject queryTaxPeriodInvoices(String taxNo, String taxPeriod) {
        // An empty tax number is rejected before the period is checked.
        if (StringUtils.isEmpty(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // A yyyy-MM value loses its dash and becomes yyyyMM. Null becomes empty, which fails the
        // format check below.
        String period = taxPeriod == null ? "" : taxPeriod.replace("-", "");
        if (!DateUtils.matchyyyyMM(period)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(), "所属期格式错误,正确格式为:yyyy-MM");
        }
        JSONArray invoices = new JSONArray();
        for (DynamicObject row : querySelectedInvoices(taxNo, toPeriodDate(period))) {
            // Types that cannot be deducted are skipped, the same filter that sumByType applies.
            if (!InputInvoiceTypeEnum.canDeduction(row.getLong("invoice_type"))) {
                continue;
            }
            JSONObject invoice = new JSONObject();
            invoice.put("invoiceCode", row.getString("invoice_code"));
            invoice.put("invoiceNo", row.getString("invoice_no"));
            invoice.put("invoiceDate", DateUtils.format(row.getDate("invoice_date")));
            // The cloud type code, or null when the stored id matches no InputInvoiceTypeEnum
            // code.
            invoice.put("invoiceType", getAwsType(row.get("invoice_type")));
            invoice.put("invoiceAmount", row.getBigDecimal("invoice_amount"));
            invoice.put("totalTaxAmount", row.getBigDecimal("total_tax_amount"));
            invoice.put("effectiveTaxAmount", row.getBigDecimal("effective_tax_amount"));
            invoice.put("buyerTaxNo", row.getString("buyer_tax_no"));
            invoice.put("authenticateFlag", row.getString("authenticate_flag"));
            invoice.put("deductionPurpose", row.getString("deduction_purpose"));
            invoice.put("selectAuthenticateTime", DateUtils.format(row.getDate("select_time"), DateUtils.YYYY_MM_DD_HH_MM_SS));
            // Echoes the normalized period without its dash, whatever form was passed in.
            invoice.put("taxPeriod", period);
            invoices.add(invoice);
        }
        return ResultContant.createSuccessJSONObject(invoices);
    }

    /**
     * 记录统计表操作（生成 7、撤销 -7、确认 8）的日志
     *
     * @param taskNo          任务号
     * @param batchNo         批次号
     * @param taxNo           税号
     * @param orgId           组织
     * @param operateType     操作类型
     * @param taxPeriod       所属期 yyyyMM
     * @param handleStatus    处理状态（1 成功，3 处理中）
     * @param asyncFlag       异步标志
     * @param result          渠道结果
     * @param selectOperaType 操作来源
     */
    public static void inserSelectLog(String taskNo, String batchNo, String taxNo, Long orgId, String operateType,
                                      String taxPeriod, String handleStatus, String asyncFlag, JSONObject result,
                                      String selectOperaType) {
        // The same as the longer form, with no password recorded.
        inserSelectLog(taskNo, batchNo, taxNo, orgId, operateType, taxPeriod, handleStatus, asyncFlag, result,
                selectOperaType, null);
    }

    /**
     * 同上，另记确认签名的密码，异步确认时由结果查询补做确认
     */
    public static void inserSelectLog(String taskNo, String batchNo, String taxNo, Long orgId, String operateType,
                                      String taxPeriod, String handleStatus, String asyncFlag, JSONObject result,
                                      String selectOperaType, String password) {
        SelectLog selectLog = new SelectLog();
        selectLog.setBatchNo(batchNo);
        // A null result leaves description, statistics status and data unset, but the log is still
        // written.
        selectLog.setDescription(result == null ? null : result.getString("description"));
        selectLog.setSelectType(STATISTICS_SELECT_TYPE);
        selectLog.setOperateType(operateType);
        selectLog.setSelectOperaType(selectOperaType);
        selectLog.setOrgId(orgId);
        selectLog.setTaxNo(taxNo);
        selectLog.setHandleStatus(handleStatus);
        JSONObject data = result == null ? null : result.getJSONObject("data");
        selectLog.setStatisticsStatus(data == null ? null : data.getString("createTjbbStatus"));
        selectLog.setResultJson(result);
        // A period that is not yyyyMM is stored as null. getLqStatisticsInfo looks for such logs
        // when the channel gives no current period.
        selectLog.setTaxPeriod(toPeriodDate(taxPeriod));
        // task_no, async_flag and password are set directly on the built row after it is created.
        DynamicObject log = SelectAccountService.newSelectLog(selectLog);
        log.set("task_no", taskNo);
        log.set("async_flag", asyncFlag);
        log.set("password", password);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 在工作簿中加一页统计表：企业名称、税号、所属期、更新时间，然后每种发票类型一行
     *
     * @param wb         工作簿
     * @param sheetName  页名
     * @param updateTime 更新时间
     * @param orgName    企业名称
     * @param taxNo      税号
     * @param taxPeriod  所属期
     * @param statistics 统计行（tjxx）
     */
    public static void createStatisticsSheet(XSSFWorkbook wb, String sheetName, Date updateTime, String orgName,
                                             String taxNo, String taxPeriod, JSONArray statistics) {
        Sheet sheet = wb.createSheet(sheetName);
        // Rows 0–3 hold label–value pairs, and null values are written as empty cells. The column
        // titles follow on row 4.
        String[][] head = {{"企业名称", orgName}, {"企业税号", taxNo}, {"税款所属期", taxPeriod},
                {"更新时间", DateUtils.format(updateTime, DateUtils.YYYY_MM_DD_HH_MM_SS)}};
        int rowNum = 0;
        for (String[] line : head) {
            Row row = sheet.createRow(rowNum++);
            row.createCell(0).setCellValue(line[0]);
            row.createCell(1).setCellValue(line[1] == null ? "" : line[1]);
        }
        String[] titles = {"发票类型", "抵扣份数", "抵扣金额", "抵扣税额", "不抵扣份数", "不抵扣金额", "不抵扣税额"};
        // Each keys[k] fills column k+1, because column 0 holds the invoice type name from
        // titles[0].
        String[] keys = {"deductibleNum", "deductibleAmount", "deductibleTax", "unDeductibleNum", "unDeductibleAmount", "unDeductibleTax"};
        Row titleRow = sheet.createRow(rowNum++);
        for (int i = 0; i < titles.length; i++) {
            titleRow.createCell(i).setCellValue(titles[i]);
            // The width is the title's byte length in the platform default charset, multiplied by
            // 256, because POI widths are in 1/256-character units.
            sheet.setColumnWidth(i, titles[i].getBytes().length * 256);
        }
        for (int i = 0; i < statistics.size(); i++) {
            JSONObject statistic = statistics.getJSONObject(i);
            Row row = sheet.createRow(rowNum++);
            String invoiceType = statistic.getString("invoiceType");
            // When the code has no known name, the raw type code is shown instead.
            String typeName = DeductInvoiceTypeEnum.getNameByType(invoiceType);
            row.createCell(0).setCellValue(StringUtils.isEmpty(typeName) ? invoiceType : typeName);
            for (int k = 0; k < keys.length; k++) {
                BigDecimal value = statistic.getBigDecimal(keys[k]);
                // A missing total becomes an empty cell. toPlainString avoids exponent notation,
                // for example writing 1000 rather than 1E+3.
                row.createCell(k + 1).setCellValue(value == null ? "" : value.toPlainString());
            }
        }
    }

    /**
     * 税号已勾选或已确认的本地发票，所属期为空时不按所属期过滤
     */
    private static DynamicObjectCollection querySelectedInvoices(String taxNo, Date taxPeriod) {
        // Flags 1 (selected) and 2 (confirmed) both count as selected invoices.
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("authenticate_flag", "in", SELECTED_FLAGS);
        if (taxPeriod != null) {
            filter.and("tax_period", "=", taxPeriod);
        }
        return QueryServiceHelper.query(DeductInvoiceOperateService.INVOICE_ENTITY, INVOICE_FIELDS, filter.toArray());
    }

    /**
     * 按发票类型汇总可勾选抵扣类型的发票：抵扣用途 1 计入抵扣，其余计入不抵扣；税额为有效税额，没有时为税额
     */
    private static Map<String, JSONObject> sumByType(DynamicObjectCollection invoices) {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (DynamicObject invoice : invoices) {
            if (!InputInvoiceTypeEnum.canDeduction(invoice.getLong("invoice_type"))) {
                continue;
            }
            String invoiceType = getAwsType(invoice.get("invoice_type"));
            // A LinkedHashMap keeps types in the order they are first met, and a row template from
            // StatisticService.getStatistJson is made once per type.
            JSONObject row = rows.computeIfAbsent(invoiceType, StatisticService::getStatistJson);
            // Any purpose other than "1", including null, is counted as not deducted.
            String prefix = "1".equals(invoice.getString("deduction_purpose")) ? "deductible" : "unDeductible";
            // getIntValue reads a missing count as 0. For example, two purpose-1 invoices of one
            // type with amounts 100 and 50 give deductibleNum 2 and deductibleAmount 150.
            row.put(prefix + "Num", row.getIntValue(prefix + "Num") + 1);
            row.put(prefix + "Amount", add(row.getBigDecimal(prefix + "Amount"), invoice.getBigDecimal("invoice_amount")));
            // The effective tax amount is used when present. Otherwise the invoice's total tax
            // amount is used.
            String taxField = invoice.get("effective_tax_amount") != null ? "effective_tax_amount" : "total_tax_amount";
            row.put(prefix + "Tax", add(row.getBigDecimal(prefix + "Tax"), invoice.getBigDecimal(taxField)));
        }
        return rows;
    }

    private static BigDecimal add(BigDecimal sum, BigDecimal value) {
        // A null invoice amount leaves the running sum unchanged instead of failing.
        return value == null ? sum : sum.add(value);
    }

    /**
     * 发票类型id → 发票云类型
     */
    public static String getAwsType(Object invoiceType) {
        for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
            // Compares string forms, so a Long id matches an enum code with the same digits. A
            // null id or an id with no match returns null.
            if (invoiceType != null && type.getCode().toString().equals(invoiceType.toString())) {
                return type.getAwsType();
            }
        }
        return null;
    }

    /**
     * yyyyMM → 所属月第一天，空或格式不符时为 null
     */
    static Date toPeriodDate(String taxPeriod) {
        // Anything not in yyyyMM form, including null and yyyy-MM, gives null.
        return DateUtils.matchyyyyMM(taxPeriod) ? DateUtils.stringToDate(taxPeriod, "yyyyMM") : null;
    }
}
