package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

/**
 * The rows of the statistics table: one row (tjxx / tjInfoArr) per invoice type.
 */
public class StatisticService {

    /**
     * A new statistics row for the AWS invoice type, with the deductible and non-deductible counts, amounts and
     * taxes at zero; callers fill in what the channel reports.
     */
    public static JSONObject getStatistJson(String invoiceType) {
        JSONObject statistJson = new JSONObject();
        statistJson.put("invoiceType", invoiceType);
        statistJson.put("deductibleNum", 0);
        statistJson.put("deductibleAmount", BigDecimal.ZERO);
        statistJson.put("deductibleTax", BigDecimal.ZERO);
        statistJson.put("unDeductibleNum", 0);
        statistJson.put("unDeductibleAmount", BigDecimal.ZERO);
        statistJson.put("unDeductibleTax", BigDecimal.ZERO);
        return statistJson;
    }
}
