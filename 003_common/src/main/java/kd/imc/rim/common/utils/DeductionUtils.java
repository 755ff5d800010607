/*
 * Computes the deductible input tax on air, train, road and ship travel tickets, and provides
 * helpers for invoice collection and deduction. The ticket methods give no deductible tax unless
 * the invoice is dated after the FIRST_TAX_PERIOD cutoff and no endpoint names Hong Kong, Macau or
 * Taiwan. They take a rate from taxRateByInvoiceDate, which uses compare_date to pick one of two
 * static maps, and return amount / (1 + rate) * rate, rounded half-up to two places. The other
 * helpers change invoice and result JSON in place, delete stored check results, and show deduction
 * results on a list page from its page cache. They also build retry error-code sets from defaults
 * plus configuration, and log in to the electronic tax service while counting failures in a cache
 * keyed by tax number.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

public class DeductionUtils {

    private static Log logger = LogFactory.getLog(DeductionUtils.class);

    /**
     * Invoice type IDs used as the keys of both rate maps; they are also the only types
     * countDeductionType accepts.
     */
    private static final Long TRAIN_INVOICE_TYPE = 961640926684439552L;
    private static final Long AIR_INVOICE_TYPE = 961641064953820160L;
    private static final Long TRANSPORT_INVOICE_TYPE = 961642651029877760L;
    private static final Long SHIP_INVOICE_TYPE = 961642939052733440L;

    /**
     * Rates are fractions at six decimal places. Each ONE/TWO pair holds the same value, so both
     * maps give identical rates and the map chosen by date does not change any amount.
     */
    private static final BigDecimal TRAIN_INVOICE_TAXRATE_ONE = new BigDecimal("0.090000");
    private static final BigDecimal AIR_INVOICE_TAXRATE_ONE = new BigDecimal("0.090000");
    private static final BigDecimal TRANSPORT_INVOICE_TAXRATE_ONE = new BigDecimal("0.030000");
    private static final BigDecimal SHIP_INVOICE_TAXRATE_ONE = new BigDecimal("0.030000");

    private static final BigDecimal TRAIN_INVOICE_TAXRATE_TWO = new BigDecimal("0.090000");
    private static final BigDecimal AIR_INVOICE_TAXRATE_TWO = new BigDecimal("0.090000");
    private static final BigDecimal TRANSPORT_INVOICE_TAXRATE_TWO = new BigDecimal("0.030000");
    private static final BigDecimal SHIP_INVOICE_TAXRATE_TWO = new BigDecimal("0.030000");

    private static final String FIRST_TAX_PERIOD = "2019-03-31 23:59:59"; //第一次增值税抵扣政策时限

    /**
     * taxRateMap1 serves invoices dated between the cutoff and the current time, and taxRateMap2
     * serves all other dates. A type ID missing from the map gives a null rate. Both maps are
     * filled once in the static initializer below and are only read after that.
     */
    private static Map<Long, BigDecimal> taxRateMap1 = new HashMap<>();
    private static Map<Long, BigDecimal> taxRateMap2 = new HashMap<>();

    static {
        taxRateMap1.put(TRAIN_INVOICE_TYPE, TRAIN_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(AIR_INVOICE_TYPE, AIR_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(TRANSPORT_INVOICE_TYPE, TRANSPORT_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(SHIP_INVOICE_TYPE, SHIP_INVOICE_TAXRATE_ONE);

        taxRateMap2.put(TRAIN_INVOICE_TYPE, TRAIN_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(AIR_INVOICE_TYPE, AIR_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(TRANSPORT_INVOICE_TYPE, TRANSPORT_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(SHIP_INVOICE_TYPE, SHIP_INVOICE_TAXRATE_TWO);
    }

    /**
     * 航空电子客运行程单  可抵扣金额计算
     * 发票日期在2019年3月31号之后的按照发票日期获取税率
     * 抵扣金额=金额 /（1+税率）*税率（四舍五入）
     *
     * @param invoiceDate             发票日期
     * @param invoiceAmount           票价
     * @param fuelSurcharge           燃油附加费
     * @param placeOfDeparture        出发地
     * @param destination             目的地
     * @param otherTotalTaxAmount     其他总税金额（其他税全部加一起）
     * @param totalAmount             价税合计
     * @param airportConstructionFee  机场建设费
     */
    public static BigDecimal airTaxAmountByInvoiceDate(Date invoiceDate, BigDecimal invoiceAmount, BigDecimal fuelSurcharge,
                                                       String customerName, BigDecimal otherTotalTaxAmount, BigDecimal totalAmount,
                                                       BigDecimal airportConstructionFee,String placeOfDeparture,String destination) {
        // A missing fare, fuel surcharge or date gives null rather than zero.
        if (null == invoiceAmount || null == fuelSurcharge || null == invoiceDate) {
            return null;
        }
        boolean flag = false;

        // flag is true only for dates strictly after the cutoff, so a date equal to the cutoff
        // second stays false. If parsing fails, flag stays false and no positive tax is derived.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DateUtils.YYYY_MM_DD_HH_MM_SS);
            flag = invoiceDate.after(sdf.parse(FIRST_TAX_PERIOD));
        } catch (ParseException e) {

        }
        //港澳台行程单
        if (checkPlace(placeOfDeparture) || checkPlace(destination)) {
            flag = false;
        }

        // For AIR_INVOICE_TYPE both maps hold 0.09, so taxRate is non-null here because
        // invoiceDate was checked above.
        BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, AIR_INVOICE_TYPE);
        // totalAmountTemp adds up each fee that is below FpzsConstant.sysMaxAmount. It is used
        // only to detect when the parts exceed the stated total.
        BigDecimal totalAmountTemp = new BigDecimal("0");
        //低于15位整数和6位小数，不满足行程单票价的加和跳过
        if (null != airportConstructionFee) {
            try {
                if (airportConstructionFee.compareTo(FpzsConstant.sysMaxAmount) < 0) {
                    totalAmountTemp = totalAmountTemp.add(airportConstructionFee);
                }
            } catch (Exception e) {
                //类型不兼容
            }
        }
        //低于15位整数和6位小数，不满足行程单票价的加和跳过
        if (otherTotalTaxAmount == null) {
            // Defaulting to zero also matters further down, where the over-total branch subtracts
            // otherTotalTaxAmount from totalAmount.
            otherTotalTaxAmount = BigDecimal.ZERO;
        }
        try {
            if (otherTotalTaxAmount.compareTo(FpzsConstant.sysMaxAmount) < 0) {
                totalAmountTemp = totalAmountTemp.add(otherTotalTaxAmount);
            }
        } catch (Exception e) {
            //类型不兼容
        }
        //低于15位整数和6位小数，不满足行程单票价的加和跳过
        if (fuelSurcharge.compareTo(FpzsConstant.sysMaxAmount) < 0) {
            totalAmountTemp = totalAmountTemp.add(fuelSurcharge);
        }
        //低于15位整数和6位小数，不满足行程单票价的加和跳过
        if (invoiceAmount.compareTo(FpzsConstant.sysMaxAmount) < 0) {
            totalAmountTemp = totalAmountTemp.add(invoiceAmount);
        }
        BigDecimal totalTaxAmount = null;
        // 各项金额之和超过价税合计时，按价税合计减去其他税费计算
        if (null != totalAmount && totalAmountTemp.compareTo(totalAmount) > 0) {
            // In the over-total case, a ticket dated before the cutoff or on a Hong Kong, Macau or
            // Taiwan route returns zero. The normal path below returns null in the same situation.
            if (!flag) {
                return BigDecimal.ZERO;
            }
            // Example: fare 1000, fuel 50, airport fee 50, other taxes 50 and total 1100. The
            // parts sum to 1150, which is above 1100, so 1100 - 50 = 1050; 1050 / 1.09 =
            // 963.302752 at six places, times 0.09 = 86.69724768, rounded to 86.70.
            totalTaxAmount = totalAmount.subtract(otherTotalTaxAmount);
            totalTaxAmount = totalTaxAmount.divide(taxRate.add(new BigDecimal("1.00")), 6, BigDecimal.ROUND_HALF_UP)
                    .multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP);
            // A zero result at scale 2 (0.00) is replaced by a scale-0 zero; the two compare equal
            // either way.
            if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                totalTaxAmount = new BigDecimal(0);
            }
            return totalTaxAmount;
        } else if(flag){
            totalTaxAmount = invoiceAmount.add(fuelSurcharge);
            totalTaxAmount = totalTaxAmount.divide(taxRate.add(new BigDecimal("1.00")), 6, BigDecimal.ROUND_HALF_UP)
                    .multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP);
            if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                totalTaxAmount = new BigDecimal(0);
            }
        }
        // Reaching here with flag false returns null.
        return totalTaxAmount;
    }

    /**
     * 火车票可抵扣进项税额计算
     *
     * @param invoiceDate         发票日期
     * @param totalAmount         含税总计
     * @param passageName         乘车人
     * @param customerIdentityNum 乘车人身份证号码
     * @param stationGetOn        出发站
     * @param stationGetOff       到达站
     * @param businessType        业务类型
     * @return
     */
    public static BigDecimal trainTaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount, String passageName, String customerIdentityNum, String stationGetOn, String stationGetOff, String businessType) {
        if (null == totalAmount || null == invoiceDate) {
            return null;
        }
        // Returns null only when both the passenger name and the ID number are empty; either one
        // is enough to go on.
        if (StringUtils.isEmpty(passageName) && StringUtils.isEmpty(customerIdentityNum)) {
            return null;
        }
        boolean flag = false;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DateUtils.YYYY_MM_DD_HH_MM_SS);
            flag = invoiceDate.after(sdf.parse(FIRST_TAX_PERIOD));
        } catch (ParseException e) {

        }
        // businessType "2" disables the deduction whatever the date or stations are.
        if ("2".equals(businessType)) {
            flag = false;
        }
        //港澳台行程单
        if (checkPlace(stationGetOn) || checkPlace(stationGetOff)) {
            flag = false;
        }
        BigDecimal totalTaxAmount = null;
        // A ticket that is not deductible gets null here, not zero.
        if (!flag) {
            return totalTaxAmount;
        }
        BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, TRAIN_INVOICE_TYPE);
        // Example: total 109 at rate 0.09 gives 109 / 1.09 = 100.000000, times 0.09 = 9.00.
        totalTaxAmount = totalAmount.divide(taxRate.add(new BigDecimal("1.00")), 6, BigDecimal.ROUND_HALF_UP)
                .multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP);
        if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
            totalTaxAmount = new BigDecimal(0);
        }
        return totalTaxAmount;
    }

    /**
     * 公路客运行程单可抵扣金额计算
     * 发票日期在2019年3月31号之后的按照发票日期获取税率
     * 抵扣金额=（价税合计-保险费）/（1+税率）*税率（四舍五入）
     *
     * @param invoiceDate      发票日期
     * @param totalAmount      价税合计
     * @param passageName      乘车人
     * @param customerIdNo     乘车人身份证号码
     * @param insurancePremium 保险费金额
     * @param stationGetOn     出发站
     * @param stationGetOff    到达站
     */
    public static BigDecimal passengerTransport16TaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount, String passageName,
                                                                        String customerIdNo, BigDecimal insurancePremium, String stationGetOn, String stationGetOff) {
        if (null == totalAmount || null == invoiceDate) {
            return null;
        }
        if (StringUtils.isEmpty(passageName) && StringUtils.isEmpty(customerIdNo)) {
            return null;
        }
        boolean flag = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DateUtils.YYYY_MM_DD_HH_MM_SS);
            flag = invoiceDate.after(sdf.parse(FIRST_TAX_PERIOD));
        } catch (ParseException e) {

        }
        //港澳台行程单
        if (checkPlace(stationGetOn) || checkPlace(stationGetOff)) {
            flag = false;
        }
        BigDecimal totalTaxAmount = null;
        if (!flag) {
            return totalTaxAmount;
        }
        // The insurance premium is taken out before the tax split, and a null premium leaves the
        // total as it is. Example: total 100 and premium 1 at rate 0.03 give 99 / 1.03 =
        // 96.116505, times 0.03 = 2.88349515, rounded to 2.88.
        if (null != insurancePremium) {
            totalAmount = totalAmount.subtract(insurancePremium);
        }
        BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, TRANSPORT_INVOICE_TYPE);
        totalTaxAmount = totalAmount.divide(taxRate.add(new BigDecimal("1.00")), 6, BigDecimal.ROUND_HALF_UP)
                .multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP);
        if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
            totalTaxAmount = new BigDecimal(0);
        }
        return totalTaxAmount;
    }

    /**
     * 船票可抵扣金额计算
     * 发票日期在2019年3月31号之后的按照发票日期获取税率
     * 抵扣金额=价税合计 /（1+税率）*税率（四舍五入）
     *
     * @param invoiceDate   发票日期
     * @param totalAmount   价税合计
     * @param passageName   乘客
     * @param customerIdNo  乘客身份证号码
     * @param stationGetOn  出发站
     * @param stationGetOff 到达站
     */
    public static BigDecimal passengerTransport20TaxAmountByInvoiceDate(Date invoiceDate, BigDecimal totalAmount, String passageName, String customerIdNo
            , String stationGetOn, String stationGetOff) {
        if (null == totalAmount || null == invoiceDate) {
            return null;
        }
        if (StringUtils.isEmpty(passageName) && StringUtils.isEmpty(customerIdNo)) {
            return null;
        }
        boolean flag = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DateUtils.YYYY_MM_DD_HH_MM_SS);
            flag = invoiceDate.after(sdf.parse(FIRST_TAX_PERIOD));
        } catch (ParseException e) {

        }
        //港澳台行程单
        if (checkPlace(stationGetOn) || checkPlace(stationGetOff)) {
            flag = false;
        }
        BigDecimal totalTaxAmount = null;
        if (!flag) {
            return totalTaxAmount;
        }
        BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, SHIP_INVOICE_TYPE);
        // Example: total 103 at rate 0.03 gives 103 / 1.03 = 100.000000, times 0.03 = 3.00.
        totalTaxAmount = totalAmount.divide(taxRate.add(new BigDecimal("1.00")), 6, BigDecimal.ROUND_HALF_UP)
                .multiply(taxRate).setScale(2, BigDecimal.ROUND_HALF_UP);
        if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
            totalTaxAmount = new BigDecimal(0);
        }
        return totalTaxAmount;
    }

    /**
     * 按发票日期和发票类型获取税率，2019年3月31号之前的发票返回null
     *
     * @param invoiceDate 发票日期
     * @param invoiceType 发票类型id
     * @param param       未使用
     * @return
     */
    public static BigDecimal taxRateByInvoiceDateAndInvoiceType(Date invoiceDate, Long invoiceType, Object... param) {
        // The varargs param is ignored.
        if (null == invoiceDate || null == invoiceType) {
            return null;
        }
        BigDecimal taxRate = null;
        // Unlike taxRateByInvoiceDate, this returns null for dates on or before the cutoff, so a
        // non-null result also means the invoice is dated after it.
        boolean flag = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DateUtils.YYYY_MM_DD_HH_MM_SS);
            flag = invoiceDate.after(sdf.parse(FIRST_TAX_PERIOD));
        } catch (ParseException e) {
        }
        if (flag) {
            try {
                // The second period ends at the current moment. Invoices dated after the cutoff
                // but before now read taxRateMap1, and future-dated ones read taxRateMap2.
                Date secondTaxPeriod = new Date(System.currentTimeMillis());
                // A new SimpleDateFormat is built on every call, so no formatter instance is
                // shared between calls of these static methods; SimpleDateFormat is not
                // thread-safe.
                int compare = compare_date(new SimpleDateFormat(DateUtils.YYYY_MM_DD_HH_MM_SS).parse(FIRST_TAX_PERIOD), secondTaxPeriod, invoiceDate);
                if (compare == 1) {
                    taxRate = taxRateMap1.get(invoiceType);
                } else {
                    taxRate = taxRateMap2.get(invoiceType);
                }
            } catch (ParseException e) {
            }
        }
        return taxRate;
    }

    /**
     * 按发票日期获取发票类型对应的税率
     *
     * @param invoiceDate 发票日期
     * @param invoiceType 发票类型id
     * @param param       未使用
     * @return
     */
    public static BigDecimal taxRateByInvoiceDate(Date invoiceDate, Long invoiceType, Object... param) {
        // There is no lower cutoff here. Dates on or before the cutoff read taxRateMap2, just as
        // future dates do, while a null or unlisted invoiceType looks up nothing and gives null.
        if (null == invoiceDate) {
            return null;
        }
        BigDecimal taxRate = null;
        try {
            Date secondTaxPeriod = new Date(System.currentTimeMillis());
            int compare = compare_date(new SimpleDateFormat(DateUtils.YYYY_MM_DD_HH_MM_SS).parse(FIRST_TAX_PERIOD), secondTaxPeriod, invoiceDate);

            if (compare == 1) {
                taxRate = taxRateMap1.get(invoiceType);
            } else {
                taxRate = taxRateMap2.get(invoiceType);
            }
        } catch (ParseException e) {
        }
        return taxRate;
    }

    /**
     * Returns 1 only when start < date < end. Every other case returns 0, including date equal
     * to either bound and a null date, whose exception is caught. Callers pass the cutoff as start
     * and the current time as end.
     */
    public static int compare_date(Date start, Date end, Date date) {
        try {
            // A null start or end also throws inside the try and yields 0. Example: date one day
            // after start and before end gives 1, while date equal to end gives 0.
            if (start.getTime() >= date.getTime() || date.getTime() >= end.getTime()) {
                return 0;
            } else if (date.getTime() < end.getTime()) {
                return 1;
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    //港澳台显示行程单用到
    private static boolean checkPlace(String place) {
        boolean flag = false;
        // This is a substring match, so a station name that merely contains one of the three
        // region names also matches. A null or empty place gives false.
        if (StringUtils.isNotEmpty(place) && (place.contains("香港") || place.contains("澳门") || place.contains("台湾"))) {
            flag = true;
        }
        return flag;
    }

    public static boolean countDeductionType(Long invoiceType) {
        // Compares primitive long values, because == on two Long objects would compare identity
        // and fail for values outside the small boxed cache.
        if(null != invoiceType && (TRAIN_INVOICE_TYPE.longValue() == invoiceType.longValue()
                || AIR_INVOICE_TYPE.longValue() == invoiceType.longValue()
                || TRANSPORT_INVOICE_TYPE.longValue() == invoiceType.longValue()
                || SHIP_INVOICE_TYPE.longValue() == invoiceType.longValue())) {
            return true;
        }
        return false;
    }

    /**
     * Runs the calculators once on fixed sample inputs and discards the results, including one
     * Hong Kong route that yields null.
     */
    public static void unitTest(){
        Date invoiceDate = DateUtils.stringToDate("2020-12-01");
        BigDecimal totalAmount = new BigDecimal("100");
        passengerTransport16TaxAmountByInvoiceDate(invoiceDate, totalAmount,"张三","12345678",new BigDecimal("1"),"深圳","广州");
        passengerTransport20TaxAmountByInvoiceDate(invoiceDate, totalAmount,"张三","123", "深圳","广州");
        passengerTransport20TaxAmountByInvoiceDate(invoiceDate, totalAmount,"张三","123", "香港","广州");
        trainTaxAmountByInvoiceDate(invoiceDate,totalAmount,"张三","123456789","深圳北","广州南","1");
        taxRateByInvoiceDateAndInvoiceType(invoiceDate,TRAIN_INVOICE_TYPE);
    }

    public static void deleteCheckCache(JSONObject invoice, Long invoiceType) {
        // Skips invoice types rejected by InputInvoiceTypeEnum.needCheck, empty invoices, and
        // invoices whose invoiceStatus is "0".
        if (!InputInvoiceTypeEnum.needCheck(invoiceType)) {
            return;
        }
        if (ObjectUtils.isEmpty(invoice) || "0".equals(invoice.getString("invoiceStatus"))) {
            return;
        }
        QFilter codeFilter = null;
        // Electronic ordinary and special invoices are matched on number alone, so codeFilter stays
        // null for them.
        if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            codeFilter = new QFilter("invoice_code", "=", invoice.getString("invoiceCode"));
        }
        QFilter noFilter = new QFilter("invoice_no", "=", invoice.getString("invoiceNo"));
        // Removes every rim_check_result row that matches the invoice number, and also the code
        // when codeFilter is set.
        DeleteServiceHelper.delete("rim_check_result", new QFilter[]{codeFilter, noFilter});
    }

    /**
     * 发票采集，补充购买方信息
     * @param invoiceJson
     */
    public static void addBuyerInfo(JSONObject invoiceJson, String taxNo, String companyName, String addFlag) {
        // taxNo must be non-empty even though nothing is added unless addFlag is exactly "1".
        if (ObjectUtils.isEmpty(invoiceJson) || StringUtils.isEmpty(taxNo)) {
            return;
        }
        if ("1".equals(addFlag)) {
            // 购方信息为空时，用传入的公司信息补充
            String buyerName = invoiceJson.getString("buyerName");
            // Only blank buyer fields are filled, and existing values are kept. companyName is
            // stored as given, even when it is empty.
            if (StringUtils.isEmpty(buyerName)) {
                invoiceJson.put("buyerName", companyName);
            }

            String buyerTaxNo = invoiceJson.getString("buyerTaxNo");
            if (StringUtils.isEmpty(buyerTaxNo)) {
                invoiceJson.put("buyerTaxNo", taxNo);
            }
        }
    }

    /**
     * 设置税盘采集的相关结果信息
     * @param invoiceJson
     */
    public static void setTaxDownCollectInfo(JSONObject invoiceJson) {

        if (invoiceJson == null) {
            return;
        }

        // These keys are overwritten whatever the invoice already holds.
        invoiceJson.put("allowDeduction", "1");
        invoiceJson.put("resource", "税盘");
        invoiceJson.put("collect_type", CollectTypeEnum.PC_SHUIPAN.getCode());

        //是否已维护归属组织
        invoiceJson.put("overrideOrg", "0");

        // 配置update_delete为0时，设置删除状态
        String updateDelete = RimConfigUtils.getConfig("rim_deduction", "update_delete");
        // delete is set to "99" only when the config value is exactly "0"; a missing or different
        // value leaves delete untouched.
        if ("0".equals(updateDelete)) {
            invoiceJson.put("delete", "99");
        }
    }

    /**
     * Changes and returns the same result object, and failed results come back unchanged. On
     * success it creates data if absent, defaults asyncFlag to "0", writes batchNo only when
     * non-null, and writes taskNo even when null.
     */
    public static JSONObject setBatchNo2Result(JSONObject result, String asyncFlag, String batchNo, String taskNo) {
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            asyncFlag = Optional.ofNullable(asyncFlag).orElse("0");
            data.put("asyncFlag", asyncFlag);
            if (batchNo != null) {
                data.put("batchNo", batchNo);
            }
            data.put("taskNo", taskNo);
            result.put("data", data);
        }
        return result;
    }

    public static JSONObject setBatchNo2Result(JSONObject result, String asyncFlag, String batchNo) {
        // Each call passes a freshly generated random UUID as the task number.
        return setBatchNo2Result(result, asyncFlag, batchNo, UUID.randomUUID().toString());
    }

    public static void showResult(AbstractFormPlugin plugin) {
        // Reads the title and the serialized result that the deduction operation stored in the
        // page cache.
        String title = plugin.getPageCache().get("deduct_title");
        String resultCache = plugin.getPageCache().get("operation_result");
        // The loop-login cache is cleared before the result is parsed, so it is removed whatever
        // the outcome.
        DeductionConstant.removeLoopLoginCache(plugin.getPageCache());
        JSONObject result = JSONObject.parseObject(resultCache);

        if (ResultContant.isSuccess(result)) {
            String message = result.getString("message");
            Integer failNum = result.getInteger("failNum");
            Integer successNum = result.getInteger("successNum");
            if (StringUtils.isEmpty(message)) {
                plugin.getView().showSuccessNotification(String.format("操作成功:%s成功%s份", title, successNum));
            } else {
                String[] messages = message.split(ViewUtil.LINE_SEPARATOR);
                // One message line with zero successes is shown as a simple tip. Several lines, or
                // any success, switch to a modal operation-result dialog with one warning per
                // line. successNum is unboxed here, so the cached result must carry it.
                if (successNum == 0 && messages.length == 1) {
                    plugin.getView().showTipNotification(message);
                } else {
                    plugin.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage("");

                    for (String msg : messages) {
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setLevel(ErrorLevel.Warning);
                        errorInfo.setMessage(msg);
                        errorInfo.setTitle(title);
                        operationResult.addErrorInfo(errorInfo);
                    }
                    operationResult.setShowMessage(false);
                    // The bill count is successes plus failures, and both are unboxed. Example: 3
                    // successes and 2 failures give a count of 5.
                    operationResult.setBillCount(successNum + failNum);

                    // Holds successNum entries, the integers 0 to successNum - 1, for example [0,
                    // 1, 2] for three successes. They are indexes, not record keys.
                    List<Object> successPkIds = new ArrayList<>(successNum);
                    for (int i = 0; i < successNum; i++) {
                        successPkIds.add(i);
                    }
                    operationResult.setSuccessPkIds(successPkIds);
                    plugin.getView().showOperationResult(operationResult, title);
                }
            }
            // 处理完提示信息后，消除选中行，并刷新
            BillList billlist = (BillList) plugin.getControl("billlistap");
            // The billlistap list is cleared and refreshed only on a successful result; a failed
            // result leaves the selection as it was.
            billlist.clearSelection();
            billlist.refresh();
        } else {
            // Without a parsed result, only the bare failure text is shown.
            String description = (result != null) ?
                    "操作失败:" + result.getString("description") : "操作失败";
            plugin.getView().showTipNotification(description);
        }
    }


    /**
     * 获取全局校验重试错误码
     *
     * @return
     */
    public static Set<String> getHolyRetryErrcodes() {
        // Merges the defaults, the fixed code "0200" and any configured retry_errcode values; the
        // set drops duplicates. The capacity 8 is only an initial sizing hint.
        Set<String> set = new HashSet<>(8);
        set.addAll(Arrays.asList(DeductionConstant.DEFAULT_COLLECT_ERRCODE));
        set.add("0200");

        String retryErrcode = RimConfigUtils.getConfig("rim_deduction", "retry_errcode");

        if (StringUtils.isNotEmpty(retryErrcode)) {
            set.addAll(CommonUtils.getMultiValues(retryErrcode));
        }

        return set;
    }

    public static Set<String> getEtaxRetryErrcodes() {
        Set<String> set = new HashSet<>(8);
        set.addAll(Arrays.asList(DeductionConstant.DEFAULT_COLLECT_ERRCODE));
        set.addAll(Arrays.asList(DeductionConstant.E_TAX_COLLECT_ERRCODE));

        // Reads its own config key, all_e_retry_errcode, and adds E_TAX_COLLECT_ERRCODE in place
        // of "0200".
        String retryErrcode = RimConfigUtils.getConfig("rim_deduction", "all_e_retry_errcode");

        if (StringUtils.isNotEmpty(retryErrcode)) {
            set.addAll(CommonUtils.getMultiValues(retryErrcode));
        }
        return set;
    }

    /**
     * 电子税局的n次登陆。
     * 登录失败时登录次数+1，达到上限后锁定。
     * 需要手工登陆时，重试获取登录状态。
     * 服务端提示不登陆的描述：客户端未启动,数电配置进行相关配置
     *
     * @param orgId
     * @param taxNo
     * @return
     */
    public static JSONObject eTaxClientLogin(Long orgId, String taxNo) {
        // The failure count is cached per tax number, so each tax number locks on its own.
        String loginKey = InvoiceDownloadConstant.DOWN_LOGIN_LOCK + taxNo;
        String loginCache = CacheHelper.get(loginKey);
        int failTimes = 0;
        // The lock threshold comes from e_login_retry_times and defaults to 5. Example: with limit
        // 5, a cached "4" lets one more attempt through; if that attempt fails the count becomes
        // 5, and the next call returns "0001" without contacting the service.
        int loginTimes = InvoiceDownloadConstant.getPageSizeFromConfig(5, "e_login_retry_times");
        if (StringUtils.isNotEmpty(loginCache)) {
            failTimes = Integer.parseInt(loginCache);
            if (failTimes >= loginTimes) {
                return ResultContant.createJSONObject("0001", "登陆已锁定60分钟");
            }
        }
        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        JSONObject login = deductService.login(taxNo);

        if (!ResultContant.isSuccess(login)) {
            // Failures whose description says the client is not started or the digital-invoice
            // configuration is missing are returned as they are and do not count toward the lock.
            boolean flag = login != null && (
                    StringUtils.contains(login.getString("description"), "客户端未启动")
                            ||
                            StringUtils.contains(login.getString("description"), "数电配置进行相关配置"));
            if (flag) {
                return login;
            }
            failTimes++;
            int loginFailTimes = InvoiceDownloadConstant.getPageSizeFromConfig(3600, "e_login_fail_times");

            // Each counted failure rewrites the counter with a fresh expiry from
            // e_login_fail_times (default 3600), so the lock runs from the most recent failure.
            CacheHelper.put(loginKey, String.valueOf(failTimes), loginFailTimes);
            return login;
        }
        JSONObject data = login.getJSONObject("data");
        // A successful login that needs no manual login page goes to the else branch, which clears
        // the counter.
        if (deductService.needOpenLoginPage(data)) {
            //获取手工登录状态
            logger.info("获取手工登录结果-{}", taxNo);
            //默认重试5次，每次3秒
            int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(5, "all_e_login_retry_times");
            int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_login_sleep_times");
            // The predicate marks a status result for retry while the call fails or still asks for
            // the login page. The attempt count and pause come from the two config values read
            // above.
            Predicate<JSONObject> predicate = s -> !ResultContant.isSuccess(s) || deductService.needOpenLoginPage(s.getJSONObject("data"));
            login = RimRetryPostUtil.retryPost(() -> getLoginStatus(orgId, taxNo), predicate, retryTime, sleepTime);
            if (ResultContant.isSuccess(login) && !deductService.needOpenLoginPage(login.getJSONObject("data"))) {
                //登录成功则清除登录失败次数
                CacheHelper.remove(loginKey);
                return login;
            } else {
                // When polling ends without a login, the result is turned into NEED_LOGIN, and a
                // null result becomes a new object. This path does not raise the failure counter.
                if (login == null) {
                    login = new JSONObject();
                }
                login.put("errcode", ErrorType.NEED_LOGIN.getCode());
                login.put("description", ErrorType.NEED_LOGIN.getName());
                return login;
            }
        } else {
            CacheHelper.remove(loginKey);
            return login;
        }
    }

    /**
     * 获取登录状态
     *
     * @return
     */
    private static JSONObject getLoginStatus(Long orgId, String taxNo) {
        JSONObject paramJson = new JSONObject();

        // The request ID is taken from DeductionConstant.getRequestId while paramJson is still
        // empty.
        String requestId = DeductionConstant.getRequestId(paramJson);
        paramJson.put("requestId", requestId);
        paramJson.put("request_path", "/fpdk/etax/login/status");

        String checkAuth = RimConfigUtils.getConfig("rim_deduction", "e_tax_check_auth");
        checkAuth = Optional.ofNullable(checkAuth).filter(StringUtils::isNotEmpty).orElse("0");
        // checkAuth is sent as boolean true unless e_tax_check_auth is null, empty or "0".
        paramJson.put("checkAuth", !"0".equals(checkAuth));
        AwsFpyService service = AwsFpyService.newInstance();
        return service.allEPostAppJson(orgId, taxNo, paramJson);
    }
}
