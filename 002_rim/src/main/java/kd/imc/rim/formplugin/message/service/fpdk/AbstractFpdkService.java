/*
 * Dispatches fpdk deduction requests. newInstance picks a subclass for a message type, and the
 * caller then runs doBusiness. doBusiness serializes the request, rejects a missing or too-long
 * taxNo, resolves an orgId and passes the parsed JSON to the subclass's getResult. It
 * re-serializes the returned data and strips batchNo, plus taskNo and asyncFlag depending on the
 * type and on asyncFlag. Subclasses share helpers for choosing a DeductService, reusing or
 * generating task and batch numbers, checking enumerated parameters and mapping asyncFlag to a
 * handle status.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Arrays;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.AsyncInvoiceDownQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncSelectQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticConfirmQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticCreateQueryServiceImpl;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

public abstract class AbstractFpdkService {
    private static Log LOGGER = LogFactory.getLog(AbstractFpdkService.class);
    /**
     * Message type the instance was built for, set by each subclass constructor; doBusiness reads
     * it to decide which keys to strip, and FpdkAsyncDeductQueryService reads it to pick its query
     * implementation.
     */
    protected String type;
    public static final String MSG_TAX_LOGIN = "taxLogin"; //登录
    public static final String MSG_TAXPERIOD_QUERY = "taxperiodQuery";//查询属期
    public static final String MSG_TAXPERIOD_CHANGE = "taxperiodChange";//变更属期

    public static final String MSG_STATISTIC_QUERY = "statisticQuery";//查询抵扣统计表
    public static final String MSG_STATISTIC_CREATE = "statisticCreate";//生成抵扣统计表
    public static final String MSG_STATISTIC_CREATE_QUERY = "statisticCreateQuery";//生成抵扣统计表结果查询
    public static final String MSG_STATISTIC_CONFIRM = "statisticConfirm";//确认抵扣统计表
    private static final String MSG_STATISTIC_CONFIRM_QUERY = "statisticConfirmQuery";//确认抵扣统计表结果查询
    public static final String MSG_INVOICE_SELECT = "invoiceSelect";//提交勾选
    public static final String MSG_SELECT_QUERY = "invoiceSelectQuery";//提交勾选结果查询
    public static final String MSG_INVOICE_DOWN = "invoiceDown";//发票列表下载
    public static final String MSG_INVOICE_DOWN_QUERY = "invoiceDownQuery";//发票列表下载异步结果查询


    /**
     * Returns null for an unknown type, so callers must check before calling doBusiness; a null
     * type throws NullPointerException from the string switch. The four result-query types share
     * one handler, which chooses its implementation later from the stored type.
     */
    public static AbstractFpdkService newInstance(String type) {
        switch (type) {
            case MSG_TAXPERIOD_QUERY:
                return new DqtjcxService(type);
            case MSG_STATISTIC_QUERY:
                return new StatisticQueryService(type);
            case MSG_STATISTIC_CREATE:
                return new DktjbbService(type);
            case MSG_STATISTIC_CONFIRM:
                return new GxConfirmService(type);
            case MSG_INVOICE_SELECT:
                return new GxInvoiceService(type);
            case MSG_INVOICE_DOWN:
                return new InvoiceTableDownService(type);
            case MSG_SELECT_QUERY:
            case MSG_STATISTIC_CREATE_QUERY:
            case MSG_STATISTIC_CONFIRM_QUERY:
            case MSG_INVOICE_DOWN_QUERY:
                return new FpdkAsyncDeductQueryService(type);
            case MSG_TAX_LOGIN:
                return new TaxLoginService(type);
            case MSG_TAXPERIOD_CHANGE:
                return new ChangeTaxperiodService(type);
            default:
                return null;
        }
    }

    public ApiResult doBusiness(Object reqObject) {
        ApiResult result = null;
        String json = SerializationUtils.toJsonString(reqObject);
        // The request is logged before the emptiness checks, with any top-level password replaced.
        LOGGER.info("抵扣请求参数：" + maskSecrets(json));
        if (StringUtils.isEmpty(json)) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }

        JSONObject param = JSONObject.parseObject(json);
        if (ObjectUtils.isEmpty(param)) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }

        String taxNo = param.getString("taxNo");
        if (StringUtils.isEmpty(taxNo)) {
            return ApiResult.fail("税号不能为空", ErrorType.PARAM_ERROR.getCode());
        }
        // Tax numbers longer than 20 characters are rejected before any organization lookup.
        if (taxNo.length() > 20) {
            return ApiResult.fail("税号不合规,请检查", ErrorType.PARAM_ERROR.getCode());
        }

        // The organization is resolved from orgNumber or taxNo, and a non-positive result falls
        // back to the current request's org. The chosen id is written into param as orgId, where
        // subclasses read it back.
        Long orgId = TenantUtils.getOrgByNumberOrTaxNo(param.getString("orgNumber"), taxNo);
        if (orgId <= 0) {
            orgId = RequestContext.get().getOrgId();
        }
        param.put("orgId", orgId);

        result = getResult(param);
        if (result != null && result.getData() != null) {
            // The JSON round trip turns whatever object getResult put in data into a JSONObject
            // whose keys can be removed. DisableCircularReferenceDetect writes repeated references
            // in full rather than as $ref markers. Data that is not a JSON object, such as an
            // array, is left as is.
            String dataStr = JSON.toJSONString(result.getData(), SerializerFeature.DisableCircularReferenceDetect);
            Object object = JSON.parse(dataStr);
            if (object instanceof JSONObject) {
                JSONObject data = (JSONObject) object;
                data.remove("batchNo");
                //抵扣相关查询不需要任务号
                if (MSG_SELECT_QUERY.equals(type) || MSG_STATISTIC_CREATE_QUERY.equals(type) || MSG_STATISTIC_CONFIRM_QUERY.equals(type)
                        || MSG_INVOICE_DOWN_QUERY.equals(type)) {
                    data.remove("taskNo");
                    data.remove("asyncFlag");
                } else {
                    // For non-query types taskNo is kept only when asyncFlag is "1", so a
                    // synchronous call (asyncFlag "0" or absent) returns no taskNo; asyncFlag
                    // itself stays.
                    if (!"1".equals(data.getString("asyncFlag"))) {
                        data.remove("taskNo");
                    }
                }
                result.setData(data);
            }
        }
        LOGGER.info("抵扣请求结果：{}", JSONObject.toJSONString(result));
        return result;
    }

    //日志中隐藏请求参数里的密码
    private static String maskSecrets(String json) {
        // Only a top-level password key is masked and nested objects are not searched; input that
        // is not a JSON object, or fails to parse, is returned unchanged.
        try {
            Object parsed = JSON.parse(json);
            if (parsed instanceof JSONObject && ((JSONObject) parsed).containsKey("password")) {
                ((JSONObject) parsed).put("password", "******");
                return ((JSONObject) parsed).toJSONString();
            }
        } catch (RuntimeException e) {
            return json;
        }
        return json;
    }

    /**
     * A null or non-positive orgId is replaced by the current request's org before the factory
     * call; the deduction type comes from the tax number.
     */
    protected DeductService getDeductService(String taxNo, Long orgId) {
        String dkType = DeductionConstant.getDkType(taxNo);
        if (orgId == null || orgId < 1L) {
            orgId = RequestContext.get().getOrgId();
        }
        return DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
    }


    public abstract ApiResult getResult(JSONObject reqObject);

    /**
     * Reads data.taskNo from a service reply; a null reply, empty data or blank taskNo falls back
     * to a newly generated random id.
     */
    protected String getTaskNo(JSONObject result) {
        return Optional.ofNullable(result).map(s -> s.getJSONObject("data"))
                .filter(j -> !ObjectUtils.isEmpty(j))
                .map(i -> i.getString("taskNo"))
                .filter(StringUtils::isNotEmpty)
                .orElseGet(UUID::randomUUID);
    }

    /**
     * Same lookup for data.batchNo, falling back to a batch number built from the tax number.
     */
    protected String getBatchNo(JSONObject result, String taxNo) {
        return Optional.ofNullable(result).map(s -> s.getJSONObject("data"))
                .filter(j -> !ObjectUtils.isEmpty(j))
                .map(i -> i.getString("batchNo"))
                .filter(StringUtils::isNotEmpty)
                .orElseGet(() -> UUID.getBatchNoByTaxNo(taxNo));
    }

    /**
     * Returns null for any type other than the four result-query types.
     */
    protected AsyncDeductQueryService getAsyncDeductQueryService(String type) {
        switch (type) {
            case MSG_SELECT_QUERY:
                return new AsyncSelectQueryServiceImpl();
            case MSG_STATISTIC_CREATE_QUERY:
                return new AsyncStatisticCreateQueryServiceImpl();
            case MSG_STATISTIC_CONFIRM_QUERY:
                return new AsyncStatisticConfirmQueryServiceImpl();
            case MSG_INVOICE_DOWN_QUERY:
                return new AsyncInvoiceDownQueryServiceImpl();
            default:
                return null;
        }
    }

    /**
     * Allowed values default to "0" and "1", the form used for asyncFlag.
     */
    protected void checkValue(String value, String paramName) {
        checkValue(value, paramName, new String[]{"0", "1"});
    }

    protected void checkValue(String value, String paramName, String[] valueList) {
        // An empty value or empty list passes; only a non-empty value outside the list throws. For
        // example, asyncFlag "2" against [0,1] throws MsgException with a message listing 0,1.
        if (StringUtils.isNotEmpty(value) && !ObjectUtils.isEmpty(valueList) && !Arrays.asList(valueList).contains(value)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format("参数有误，%s的可选值为[%s]",
                    paramName, StringUtils.join(valueList, ",")));
        }
    }

    protected String getHandleStatus(String asyncFlag) {
        // asyncFlag "1" maps to status "3"; any other value, null included, maps to "1".
        return "1".equals(asyncFlag) ? "3" : "1";
    }
}
