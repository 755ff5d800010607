package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.RimRetryPostUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票云抵扣勾选通道（dkType 2，默认通道）：每个功能是发票云的一个接口（api key），以组织的发票云账号调用，
 * 请求为 JSON，参数 taxNo、reqid；返回 {errcode, description, data}。无需登录，不支持的功能用基类的默认实现。
 */
public class HolytaxDeductService extends DeductService {

    private static final Log LOGGER = LogFactory.getLog(HolytaxDeductService.class);

    /** 当前税款所属期: {taxNo} → data.skssq */
    private static final String API_TAXPERIOD = "fpdk_taxperiod";
    /** 发票同步: synctype 03 往期已勾选, 04 开票日期范围, 06 增量表头（data, taskNo, continueFlag）, 07 增量回执 */
    private static final String API_INVOICES = "fpdk_invoices";
    /** 当期统计表查询、生成、撤销、确认签名: data{taxPeriod, createTjbbStatus, tjxx} */
    private static final String API_STATISTIC = "fpdk_statistic";
    private static final String API_STATISTIC_CREATE = "fpdk_statistic_create";
    private static final String API_STATISTIC_CANCEL = "fpdk_statistic_cancel";
    private static final String API_STATISTIC_CONFIRM = "fpdk_statistic_confirm";
    /** 往期统计表: {taxPeriod yyyyMM} */
    private static final String API_STATISTIC_HISTORY = "fpdk_statistic_history";
    /** 勾选、撤销勾选: data{success[], fail[]} */
    private static final String API_SELECT = "fpdk_gx_invoices";
    /** 进销项申请 {fplxs, sjlxs, kprqq, kprqz} → data{rwh, requuid}; 下载 → applyData, data[], unFinishData[] */
    private static final String API_FULL_APPLY = "fpdk_full_apply";
    private static final String API_FULL_DOWN = "fpdk_full_down";
    /** 退税统计表查询、确认 */
    private static final String API_DRAWBACK_STATISTIC = "fpdk_drawback_statistic";
    private static final String API_DRAWBACK_CONFIRM = "fpdk_drawback_confirm";

    /** Calls whose errcode is one of DeductionUtils.getHolyRetryErrcodes() are made at most this often. */
    private static final int RETRY_TIMES = 3;
    private static final int RETRY_SLEEP_MILLIS = 1000;

    public HolytaxDeductService(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * The period of a successful reply is cached for the tax number (DeductionConstant.getSkssq).
     */
    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        JSONObject resultJson = post(API_TAXPERIOD, taxNo, param);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", "获取抵扣税期失败");
        }
        JSONObject data = resultJson.getJSONObject("data");
        if (ResultContant.isSuccess(resultJson) && data != null && StringUtils.isNotEmpty(data.getString("skssq"))) {
            DeductionConstant.cacheSkssq(taxNo, data.getString("skssq"));
        }
        return resultJson;
    }

    /**
     * The body goes out as the caller built it (synctype, synccondition, jksbz, searchOpt).
     */
    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(bodyJson.getString("synctype"))) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), "同步类型不能为空");
        }
        return post(API_INVOICES, taxNo, bodyJson, "下载失败");
    }

    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        return post(API_STATISTIC, taxNo, bodyJson, "获取统计表失败");
    }

    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        return operateStatisticTable(API_STATISTIC_CREATE, bodyJson, "生成统计表失败,请重新查询统计表");
    }

    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        return operateStatisticTable(API_STATISTIC_CANCEL, bodyJson, "撤销统计表失败");
    }

    @Override
    public JSONObject confirmStatisticTable(JSONObject paramJson) {
        return operateStatisticTable(API_STATISTIC_CONFIRM, paramJson, "确认统计表失败");
    }

    /**
     * As in NewEtaxDeductService, asyncFlag "1" posts nothing now and answers success with the batch number: the
     * async result query makes the call later. Otherwise the batch number is attached to the reply.
     */
    private JSONObject operateStatisticTable(String apiKey, JSONObject bodyJson, String failDescription) {
        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String asyncFlag = bodyJson.getString("asyncFlag");
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        if ("1".equals(asyncFlag)) {
            return DeductionUtils.setBatchNo2Result(ResultContant.createSuccessJSONObject(), asyncFlag, batchNo);
        }
        JSONObject resultJson = post(apiKey, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", failDescription);
        }
        return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
    }

    /**
     * The channel answers each invoice at once, so asyncFlag is not read: the reply's data.success and data.fail
     * are the results. authenticateFlag and deductionPurpose are sent as deductibleMode gives them.
     */
    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        if (null == bodyJson) {
            return ResultContant.createJSONObject("0201", "参数错误");
        }
        String taxNo = bodyJson.getString("taxNo");
        JSONArray invoices = bodyJson.getJSONArray("invoices");
        if (invoices == null || invoices.isEmpty()) {
            return ResultContant.createJSONObject("0201", "参数错误");
        }
        Pair<String, String> purpose = DeductionConstant.getDeductionPurpose(bodyJson.getString("deductibleMode"));
        bodyJson.put("authenticateFlag", purpose.getLeft());
        bodyJson.put("deductionPurpose", purpose.getRight());
        return post(API_SELECT, taxNo, bodyJson, "勾选发票失败");
    }

    /**
     * The invoices selected in a past period ("yyyy-MM" or "yyyyMM"), of one type or (null) of all types with the
     * customs bills: synctype 03.
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType) {
        String period = taxPeriod == null ? null : taxPeriod.replace("-", "");
        JSONObject periodError = checkPeriod(period);
        if (periodError != null) {
            return periodError;
        }
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("taxNo", taxNo);
        bodyJson.put("synctype", "03");
        bodyJson.put("synccondition", DateUtils.format(DateUtils.stringToDate(period, "yyyyMM"), "yyyy-MM"));
        bodyJson.put("jksbz", "1");
        JSONObject searchOpt = new JSONObject();
        searchOpt.put("invoiceType", invoiceType);
        searchOpt.put("taxPeriod", period);
        bodyJson.put("searchOpt", searchOpt);
        return queryInvoices(bodyJson);
    }

    /**
     * The invoices of the past period, with that period's statistics (tjxx) when queryStatistics is set.
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
        JSONObject invoiceResult = queryHistoryStatistics(taxNo, taxPeriod);
        if (!queryStatistics || !ResultContant.isSuccess(invoiceResult)) {
            return invoiceResult;
        }
        JSONObject tableResult = queryHistoryStatisticsTable(taxNo, taxPeriod);
        if (!ResultContant.isSuccess(tableResult)) {
            return tableResult;
        }
        invoiceResult.put("tjxx", tableResult.getJSONObject("data").get("tjxx"));
        return invoiceResult;
    }

    @Override
    public JSONObject queryHistoryStatisticsTable(String taxNo, String taxPeriod) {
        String period = taxPeriod == null ? null : taxPeriod.replace("-", "");
        JSONObject periodError = checkPeriod(period);
        if (periodError != null) {
            return periodError;
        }
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("taxPeriod", period);
        return post(API_STATISTIC_HISTORY, taxNo, param, "查询历史统计表失败");
    }

    /**
     * Applies for the in/out invoices of a date range; the reply's data.rwh and data.requuid are what
     * downFullInvoice sends back.
     */
    @Override
    public JSONObject applyFullInvoice(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        return post(API_FULL_APPLY, taxNo, paramJson, "进销项申请失败");
    }

    /**
     * One step (page of fpsl invoices) of an applied batch (rwh); applyData.continueFlag "Y" with applyData.pch
     * asks for the next step.
     */
    @Override
    public JSONObject downFullInvoice(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(paramJson.getString("rwh"))) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), "任务号不能为空");
        }
        return post(API_FULL_DOWN, taxNo, paramJson, "获取全量发票失败");
    }

    /**
     * The drawback statistics of taxPeriod (yyyyMM), or of the current period when none is given.
     */
    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {
        return drawbackStatistic(API_DRAWBACK_STATISTIC, paramJson, "获取退税统计表失败");
    }

    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
        return drawbackStatistic(API_DRAWBACK_CONFIRM, paramJson, "确认退税统计表失败");
    }

    private JSONObject drawbackStatistic(String apiKey, JSONObject paramJson, String failDescription) {
        String taxNo = paramJson.getString("taxNo");
        String taxPeriod = paramJson.getString("taxPeriod");
        JSONObject periodError = StringUtils.isEmpty(taxPeriod) ? null : checkPeriod(taxPeriod);
        if (periodError != null) {
            return periodError;
        }
        return post(apiKey, taxNo, paramJson, failDescription);
    }

    /**
     * Null for a period "yyyyMM", else the error.
     */
    private JSONObject checkPeriod(String period) {
        if (StringUtils.isBlank(period)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), "所属期不能为空");
        }
        if (!DateUtils.matchyyyyMM(period)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    String.format("日期[%s]格式错误,正确格式为:%s", period, "yyyyMM"));
        }
        return null;
    }

    /**
     * Posts the body to the api for the org; the failure (0202, failDescription) when the org has no invoice-cloud
     * access or the request failed.
     */
    private JSONObject post(String apiKey, String taxNo, JSONObject body, String failDescription) {
        JSONObject resultJson = post(apiKey, taxNo, body);
        return resultJson == null ? ResultContant.createJSONObject("0202", failDescription) : resultJson;
    }

    /**
     * Posts the body to the api for the org; null when the org has no invoice-cloud access or the request failed, the
     * error TAX_NO_NULL without a tax number.
     */
    private JSONObject post(String apiKey, String taxNo, JSONObject body) {
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        AwsFpyService service = AwsFpyService.newInstance();
        Map<String, Object> params = new HashMap<>(4);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        LOGGER.info("发票云抵扣接口{}参数:{}", apiKey, body);
        JSONObject resultJson = RimRetryPostUtil.retryPost(() -> service.postAppJson(apiKey, orgId, body, params),
                DeductionUtils.getHolyRetryErrcodes(), RETRY_TIMES, RETRY_SLEEP_MILLIS);
        LOGGER.info("发票云抵扣接口{}返回:{}-{}", apiKey, taxNo, resultJson);
        return resultJson;
    }
}
