package kd.imc.rim.common.constant;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * Deduction constants: the channel of a tax number, its current tax period, and the deductible modes.
 * <p>
 * Deductible mode (deductibleMode) ↔ (authenticateFlag 1 select / 0 unselect, deductionPurpose 1 deduct / 2 not deduct / 3 drawback):
 * "1" (1,1), "-1" (0,1), "4" (1,2), "-4" (0,2), "3" (1,3), "-3" (0,3).
 */
public class DeductionConstant {

    /** The error codes retried by default (network failures and timeouts). */
    public static final String[] DEFAULT_COLLECT_ERRCODE = {"1002", "1006", "1021"};

    /** The error codes retried on the e-tax channel (the token ran out). */
    public static final String[] E_TAX_COLLECT_ERRCODE = {ErrorType.ALL_E_TOKEN_FAIL.getCode()};

    private static final String SKSSQ_CACHE_KEY = "rim_skssq";

    private static final int SKSSQ_CACHE_SECONDS = 24 * 3600;

    /**
     * The deduction channel: the dk_type ("1".."6") set for the tax number in the taxpayer settings; null when none is set.
     */
    public static String getDkType(String taxNo) {
        if (StringUtils.isEmpty(taxNo)) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ImcConfigUtil.TAXPAYER_ENTITY, "dk_type",
                new QFilter("tax_no", "=", taxNo).toArray());
        return row == null ? null : row.getString("dk_type");
    }

    /**
     * Channels that answer a selection later (the result is queried by batch): Lq "5" and Bw "6".
     */
    public static boolean isAsyncGxRequest(String dkType) {
        return "5".equals(dkType) || "6".equals(dkType);
    }

    /**
     * The current tax period (yyyyMM) cached for the tax number by cacheSkssq; when none is cached, the period the tax
     * number's channel gives, then cached; null when neither has one.
     */
    public static String getSkssq(String taxNo) {
        String skssq = CacheHelper.get(SKSSQ_CACHE_KEY + taxNo);
        if (StringUtils.isEmpty(skssq) && StringUtils.isNotEmpty(taxNo)) {
            skssq = DeductServiceFactory.newInstanceForDeduct(getDkType(taxNo),
                    TenantUtils.getOrgByNumberOrTaxNo(null, taxNo)).syncGetTaxperiod(taxNo);
            if (StringUtils.isNotEmpty(skssq)) {
                cacheSkssq(taxNo, skssq);
            }
        }
        return skssq;
    }

    public static void cacheSkssq(String taxNo, String skssq) {
        CacheHelper.put(SKSSQ_CACHE_KEY + taxNo, skssq, SKSSQ_CACHE_SECONDS);
    }

    /**
     * (deductionPurpose, authenticateFlag) → deductibleMode; the flag "0" gives the cancelling mode.
     */
    public static String getDeductibleMode(String deductionPurpose, String authenticateFlag) {
        String mode = "1";
        if ("2".equals(deductionPurpose)) {
            mode = "4";
        } else if ("3".equals(deductionPurpose)) {
            mode = "3";
        }
        return "0".equals(authenticateFlag) ? "-" + mode : mode;
    }

    /**
     * deductibleMode → (authenticateFlag, deductionPurpose); never null, a null or unknown mode counts as "1".
     */
    public static Pair<String, String> getDeductionPurpose(String deductibleMode) {
        String mode = deductibleMode == null ? "1" : deductibleMode;
        String authenticateFlag = mode.startsWith("-") ? "0" : "1";
        String deductionPurpose = "1";
        if (mode.endsWith("4")) {
            deductionPurpose = "2";
        } else if (mode.endsWith("3")) {
            deductionPurpose = "3";
        }
        return Pair.of(authenticateFlag, deductionPurpose);
    }

    /**
     * 页面查询类型 → 抵扣用途: "undeduction" / "readyselect_undeduction" 不抵扣 "2", a drawback type 退税 "3",
     * anything else (null too) 抵扣 "1".
     */
    public static String getDeductionPurposeByQueryType(String queryType) {
        if (queryType == null) {
            return "1";
        }
        if (queryType.endsWith("undeduction")) {
            return "2";
        }
        if (queryType.endsWith("drawback")) {
            return "3";
        }
        return "1";
    }

    /**
     * The body's requestId when it has one, else a new one.
     */
    public static String getRequestId(JSONObject body) {
        String requestId = body == null ? null : body.getString("requestId");
        return StringUtils.isEmpty(requestId) ? UUID.randomUUID() : requestId;
    }

    /**
     * Marks an outgoing body as a unit-test request ("unitTest": true) when unit-test mode is on (the setting
     * CommonUtils reads); otherwise leaves it as it is.
     */
    public static void setUnittestFlag(JSONObject body) {
        if ("1".equals(ImcConfigUtil.getValue(CommonUtils.UNIT_TEST_CONFIG_TYPE, CommonUtils.UNIT_TEST_MODE_KEY))) {
            body.put("unitTest", Boolean.TRUE);
        }
    }

    /**
     * Clears the page-cache state of the batch login loop (the tax numbers still to do and the title), so that
     * the next batch starts clean. The operation result stays for the page to show.
     */
    public static void removeLoopLoginCache(IPageCache pageCache) {
        pageCache.remove("deduct_tax_no");
        pageCache.remove("deduct_title");
    }
}
