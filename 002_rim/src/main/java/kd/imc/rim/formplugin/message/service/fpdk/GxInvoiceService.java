/*
 * Handles an invoice selection request. It validates and normalises the request JSON, tags it with
 * a task number and deductible mode, groups the invoices by invoice-date month and sends each
 * group to a DeductService through gxInvoices. In sync mode (asyncFlag other than "1") each
 * month's success and fail lists are merged into one response. In async mode each month is further
 * paged by the configured size and only the task number is returned. Every service call is
 * followed by asyncSaveSelectLog, which updates invoice status on a background thread using the
 * same request and batch number.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class GxInvoiceService extends AbstractFpdkService {

    private static Log LOGGER = LogFactory.getLog(GxInvoiceService.class);

    /**
     * Fallback page size passed to getPageSizeFromConfig for the holytax_select_size key, used
     * both as the sync request limit and as the async page size.
     */
    private final static int MAX_SIZE = 100;

    /**
     * The no-argument form sets the inherited type to MSG_INVOICE_SELECT, and the other
     * constructor lets a caller pick the message type.
     */
    public GxInvoiceService() {
        this.type = MSG_INVOICE_SELECT;
    }

    public GxInvoiceService(String type) {
        this.type = type;
    }

    /**
     * Validation runs before anything else because checkParam writes the defaulted asyncFlag and
     * billType back into reqObject and fills invoiceType for customs bills, so reading asyncFlag
     * afterwards sees "0" rather than null.
     */
    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        checkParam(reqObject);

        String asyncFlag = reqObject.getString("asyncFlag");

        String authenticateFlag = reqObject.getString("authenticateFlag");
        String deductionPurpose = reqObject.getString("deductionPurpose");

        // One task number per request; putAll copies it into every group request, and the async
        // flow returns it to the caller.
        String taskNo = UUID.randomUUID();
        reqObject.put("taskNo", taskNo);

        // The mode is derived from both flags and stored on the request, so every group request
        // built from it carries the same value.
        String deductibleMode = DeductionConstant.getDeductibleMode(deductionPurpose, authenticateFlag);
        reqObject.put("deductibleMode", deductibleMode);

        // The service is chosen once per request and shared by all month groups.
        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        //异步勾选
        if ("1".equals(asyncFlag)) {
            return asyncSelect(reqObject, taxNo, deductService);
        }
        //同步勾选
        return syncSelect(reqObject, taxNo, deductService);
    }

    /**
     * Stops at the first violation by throwing MsgException with PARAM_ERROR, and mutates
     * reqObject as it goes.
     */
    private void checkParam(JSONObject reqObject) {
        // An absent or empty asyncFlag becomes "0" before validation, so old callers that send
        // nothing get the synchronous flow.
        String asyncFlag = Optional.ofNullable(reqObject.getString("asyncFlag"))
                .filter(StringUtils::isNotEmpty)
                .orElse("0");
        checkValue(asyncFlag, "asyncFlag");
        reqObject.put("asyncFlag", asyncFlag);
        String authenticateFlag = reqObject.getString("authenticateFlag");
        String deductionPurpose = reqObject.getString("deductionPurpose");
        JSONArray invoiceArray = reqObject.getJSONArray("invoices");

        if (StringUtils.isEmpty(authenticateFlag) || StringUtils.isEmpty(deductionPurpose)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "authenticateFlag,deductionPurpose均不允许为空");
        }
        checkValue(authenticateFlag, "authenticateFlag");

        // Only the purposes "1", "2" and "3" are accepted.
        checkValue(deductionPurpose, "deductionPurpose", new String[]{"1", "2", "3"});

        if (CollectionUtils.isEmpty(invoiceArray)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "发票数据不能为空");
        }
        // The sync limit uses holytax_select_size with fallback 100, and async uses
        // async_select_size with fallback 50000 because selectForGroups later pages it. With both
        // fallbacks in effect, 250 invoices are rejected with asyncFlag "0" and accepted with "1".
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_SIZE, "holytax_select_size");
        if ("1".equals(asyncFlag)) {
            size = InvoiceDownloadConstant.getPageSizeFromConfig(50000, "async_select_size");
        }
        if (invoiceArray.size() > size) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format("单次勾选发票数量不能超过%s张", size));
        }
        String billType = Optional.ofNullable(reqObject.getString("billType"))
                .filter(StringUtils::isNotEmpty)
                .orElse("0");
        checkValue(billType, "billType");
        reqObject.put("billType", billType);

        String taxNo = reqObject.getString("taxNo");
        // dkType comes from the tax number and decides below whether invoiceType is mandatory.
        String dkType = DeductionConstant.getDkType(taxNo);
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);

            // Null array entries are skipped rather than rejected.
            if (invoice == null) {
                continue;
            }
            // These three fields are normalised before the checks below read them.
            CommonUtils.jsonNullToEmptyString(invoice, "invoiceCode", "invoiceType", "etaxInvoiceNo");
            String invoiceCode = invoice.getString("invoiceCode");
            String invoiceNo = invoice.getString("invoiceNo");
            if (StringUtils.isEmpty(invoiceNo)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format("第%s张发票,缺少发票号码", String.valueOf(i + 1)));
            }
            if (invoiceNo.length() > 32) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format("发票:%s,发票号码不合规,请检查", invoiceNo));
            }
            // billType "1" is a customs payment note: it must have no code, and its number is
            // copied to customDeclarationNo with the invoice type forced.
            if ("1".equals(billType)) {
                //进项类型为海关进口缴款书-代码为空
                if (StringUtils.isNotEmpty(invoiceCode)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format("发票:%s,海关缴款书没有发票代码,请检查", invoiceNo));
                }
                //填充海关缴款书的发票类型和缴款书号码
                invoice.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
                invoice.put("customDeclarationNo", invoiceNo);
            } else {
                //校验发票代码
                if (invoiceNo.length() != 20 && StringUtils.isEmpty(invoiceCode)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format("发票:%s,发票代码不能为空,请检查", invoiceNo));
                }
                if (StringUtils.isNotEmpty(invoiceCode) && invoiceCode.length() > 32) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format("发票:%s,发票代码不合规,请检查", invoiceNo));
                }
                //校验数电号码
                String etaxInvoiceNo = invoice.getString("etaxInvoiceNo");
                if (StringUtils.isNotEmpty(etaxInvoiceNo) && etaxInvoiceNo.length() > 30) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format("发票:%s,数电号码不合规,请检查", invoiceNo));
                }

                //抵扣类型为3或5时必须传发票类型
                String invoiceType = invoice.getString("invoiceType");
                // The dkType values "3" and "5" require each invoice to state its type.
                if (("3".equals(dkType) || "5".equals(dkType))
                        && StringUtils.isEmpty(invoiceType)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format("发票:%s,发票类型不能为空", invoiceNo));
                }
            }

            // A not-deductible reason from "1" to "5" is required only when the purpose is "2" and
            // authenticateFlag is "1".
            if ("2".equals(deductionPurpose) && "1".equals(authenticateFlag)) {
                String notDeductibleType = invoice.getString("notDeductibleType");
                if (StringUtils.isEmpty(notDeductibleType)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format("发票:%s,抵扣用途为不抵扣时，必须填不抵扣原因", invoiceNo));
                }
                List<String> notDeductibleTypes = Arrays.asList(new String[]{"1", "2", "3", "4", "5"});
                if (!notDeductibleTypes.contains(notDeductibleType)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format("发票:%s,不抵扣原因不合规,请检查", invoiceNo));
                }
            }
            //校验发票日期
            String invoiceDate = invoice.getString("invoiceDate");
            // The double negative means the date must be non-empty.
            if (!StringUtils.isNotEmpty(invoiceDate)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format("发票:%s,%s", invoiceNo, "发票日期不能为空"));
            }
            try {
                // The parsed value is discarded; the call only proves the date parses, and any
                // exception becomes a parameter error.
                invoice.getDate("invoiceDate");
            } catch (Exception e) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format("发票:%s,%s", invoiceNo, "发票日期不合规,请检查"));
            }
            // Amount fields are optional, but when present they must be numeric.
            if (StringUtils.isNotEmpty(invoice.getString("invoiceAmount")) && !BigDecimalUtil.isNumber(invoice.getString("invoiceAmount"))) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format("发票:%s,发票金额不合规,请检查", invoiceNo));
            }
            if (StringUtils.isNotEmpty(invoice.getString("totalTaxAmount")) && !BigDecimalUtil.isNumber(invoice.getString("totalTaxAmount"))) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format("发票:%s,发票税额不合规,请检查", invoiceNo));
            }

            if (StringUtils.isNotEmpty(invoice.getString("effectiveTaxAmount")) && !BigDecimalUtil.isNumber(invoice.getString("effectiveTaxAmount"))) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format("发票:%s,有效税额不合规,请检查", invoiceNo));
            }
        }

    }

    /**
     * 同步勾选
     */
    private ApiResult syncSelect(JSONObject param, String taxNo, DeductService deductService) {
        // Defensive repeat of the checkParam emptiness check, answered with ApiResult.fail instead
        // of an exception.
        JSONArray invoiceArray = param.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return ApiResult.fail("发票信息不能为空", ErrorType.PARAM_ERROR.getCode());
        }
        // Removing the list keeps putAll from copying every invoice into each group request; each
        // group sets its own list.
        param.remove("invoices");

        // Round-trips through a JSON string to obtain a typed List<JSONObject>.
        List<JSONObject> invoiceList = JSONObject.parseArray(invoiceArray.toJSONString(), JSONObject.class);

        // Each month becomes exactly one service call here, with no paging, because checkParam
        // already capped the total at the sync limit.
        Map<String, List<JSONObject>> listToMonth = ListUtils.splitListToMonth(invoiceList, "invoiceDate");
        if (CollectionUtils.isEmpty(listToMonth)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "发票分组失败");
        }
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        JSONArray handling = new JSONArray();

        for (List<JSONObject> list : listToMonth.values()) {
            JSONObject selectParam = new JSONObject();
            selectParam.putAll(param);
            selectParam.put("invoices", list);
            // A fresh batch number per month group ties the service call to its status update.
            String batchNo = UUID.getBatchNoByTaxNo(taxNo);
            selectParam.put("batchNo", batchNo);
            JSONObject resultJson = deductService.gxInvoices(selectParam);
            handleResult(success, fail, handling, list, resultJson, taxNo);
            // The status update is queued after the response data is collected and runs on a pool
            // thread, so the caller does not wait for it.
            asyncSaveSelectLog(selectParam, resultJson, batchNo);
        }
        JSONObject data = new JSONObject();
        data.put("success", success);
        data.put("fail", fail);
        data.put("handling", handling);
        return RimApiHelper.convertApiResult(ResultContant.createSuccessJSONObject(data));
    }

    /**
     * Adds one month group's outcome to the shared response arrays, either as returned by the
     * service or synthesised per invoice.
     */
    private void handleResult(JSONArray success, JSONArray fail, JSONArray handling, List<JSONObject> invoices,
            JSONObject resultJson, String taxNo) {
        // Without target arrays or invoices nothing is added.
        if (success == null || fail == null || CollectionUtils.isEmpty(invoices)) {
            return;
        }
        // A null service result is treated as a failure with code "0202", matching
        // asyncUpdateInvoiceStatus.
        if (resultJson == null) {
            resultJson = ResultContant.createJSONObject("0202", "勾选发票失败");
        }
        JSONObject resultData = resultJson.get("data") instanceof JSONObject ? resultJson.getJSONObject("data") : null;
        // Both lists must be present to trust per-invoice results. Otherwise every invoice in the
        // batch is reported as failed with the service's description: selectResult 33 for errcode
        // 10006, 34 for anything else; a request an async channel (Lq, Bw) accepted is reported as handling.
        if (!(resultData != null && resultData.get("success") != null && resultData.get("fail") != null)) {
            // Example: an async channel that returns success without lists puts every invoice in
            // handling, while a sync channel returning errcode 10006 puts every invoice in fail
            // with selectResult 33.
            boolean accepted = ResultContant.isSuccess(resultJson) && DeductionConstant.isAsyncGxRequest(DeductionConstant.getDkType(taxNo));
            String selectResult = accepted ? ErrorType.STATUS_HANDLING.getCode()
                    : Objects.equals("10006", resultJson.getString("errcode")) ? "33" : "34";
            for (JSONObject invoice : invoices) {
                JSONObject rtnJson = new JSONObject();
                rtnJson.put("invoiceCode", invoice.get("invoiceCode"));
                rtnJson.put("invoiceNo", invoice.get("invoiceNo"));
                if (StringUtils.isNotEmpty(invoice.getString("etaxInvoiceNo"))) {
                    rtnJson.put("etaxInvoiceNo", invoice.get("etaxInvoiceNo"));
                }
                rtnJson.put("invoiceDate", invoice.get("invoiceDate"));
                rtnJson.put("selectResult", selectResult);
                rtnJson.put("description", resultJson.getString("description"));
                (accepted ? handling : fail).add(rtnJson);
            }
        } else {
            // The service's own per-invoice entries are merged unchanged.
            success.addAll(resultData.getJSONArray("success"));
            fail.addAll(resultData.getJSONArray("fail"));
        }
    }

    /**
     * Returns only a task reference; per-invoice outcomes are recorded later by the background
     * status updates.
     */
    private ApiResult asyncSelect(JSONObject param, String taxNo, DeductService deductService) {
        JSONArray invoiceArray = param.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return ApiResult.fail("发票信息不能为空", ErrorType.PARAM_ERROR.getCode());
        }
        param.remove("invoices");
        String taskNo = param.getString("taskNo");
        JSONObject result = ResultContant.createSuccessJSONObject();

        List<JSONObject> invoiceList = JSONObject.parseArray(invoiceArray.toJSONString(), JSONObject.class);
        //需要按月分组
        Map<String, List<JSONObject>> listToMonth = ListUtils.splitListToMonth(invoiceList, "invoiceDate");
        if (CollectionUtils.isEmpty(listToMonth)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "发票分组失败");
        }
        // Month groups are sent one after another on the calling thread; only the status updates
        // are backgrounded.
        for (List<JSONObject> list : listToMonth.values()) {
            selectForGroups(param, list, deductService, taxNo);
        }

        return RimApiHelper.convertApiResult(DeductionUtils.setBatchNo2Result(result,
                param.getString("asyncFlag"), null, taskNo));
    }

    /**
     * Sends one month group, splitting it into pages of the configured size when it is larger.
     * Each call gets its own requestId and batchNo, and results are not inspected here beyond
     * passing them to the log.
     */
    private void selectForGroups(JSONObject param, List<JSONObject> invoiceList,
            DeductService deductService, String taxNo) {
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_SIZE, "holytax_select_size");

        // A group that fits in one page is sent as one call without splitting.
        if (invoiceList.size() <= size) {
            JSONObject selectParam = new JSONObject();
            selectParam.putAll(param);
            selectParam.put("requestId", UUID.randomUUID());
            String batchNo = UUID.getBatchNoByTaxNo(taxNo);
            selectParam.put("batchNo", batchNo);
            selectParam.put("invoices", invoiceList);
            JSONObject result = deductService.gxInvoices(selectParam);
            asyncSaveSelectLog(selectParam, result, batchNo);
        } else {
            // For example, with size 100 a month of 250 invoices becomes several calls, none
            // larger than 100.
            List<List<JSONObject>> groups = ListUtils.splitList(invoiceList, size);
            if (CollectionUtils.isEmpty(groups)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "发票分组失败");
            }
            for (List<JSONObject> subArray : groups) {
                JSONObject selectParam = new JSONObject();
                selectParam.putAll(param);
                selectParam.put("invoices", subArray);
                selectParam.put("requestId", UUID.randomUUID());
                String batchNo = UUID.getBatchNoByTaxNo(taxNo);
                selectParam.put("batchNo", batchNo);
                JSONObject resultJson = deductService.gxInvoices(selectParam);
                asyncSaveSelectLog(selectParam, resultJson, batchNo);
            }
        }
    }

    /**
     * 异步更新状态
     */
    public void asyncSaveSelectLog(JSONObject reqObject, JSONObject jsonResult, String batchNo) {
        // The task keeps the current request context, so the pool thread sees the same context as
        // the request.
        ThreadPools.executeOnceIncludeRequestContext("SelectAuthService.invoiceSelect",
                () -> asyncUpdateInvoiceStatus(reqObject, jsonResult, batchNo));
    }

    /**
     * 异步更新发票回调状态
     *
     * @param reqObject  请求参数
     * @param jsonResult 响应结果
     */
    public void asyncUpdateInvoiceStatus(JSONObject reqObject, JSONObject jsonResult) {
        asyncUpdateInvoiceStatus(reqObject, jsonResult, null);
    }

    private void asyncUpdateInvoiceStatus(JSONObject reqObject, JSONObject jsonResult, String batchNo) {
        // No result from the service fails the whole batch, just as the sync response reports it.
        if (jsonResult == null) {
            // No result from the service fails the whole batch, as the sync response reports it.
            jsonResult = ResultContant.createJSONObject("0202", "勾选发票失败");
        }
        JSONObject resultData = jsonResult.get("data") instanceof JSONObject ? jsonResult.getJSONObject("data") : null;
        String taxNo = reqObject.getString("taxNo");
        // Precedence is batchNo in the result data, then the supplied value, then a newly
        // generated one.
        batchNo = Optional.ofNullable(batchNo).orElseGet(() -> UUID.getBatchNoByTaxNo(taxNo));
        batchNo = Optional.ofNullable(resultData)
                .map(s -> s.getString("batchNo"))
                .filter(StringUtils::isNotEmpty)
                .orElse(batchNo);

        LOGGER.info("异步更新发票的状态信息{}:{}-{}", taxNo, batchNo, jsonResult);
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();

        String asyncFlag = reqObject.getString("asyncFlag");
        // This is set on the request passed in. In both flows that is a per-group copy, so the
        // caller's original is untouched.
        reqObject.put("selectOperationType", "3");
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductSelectService invoiceDeductService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
        // Async channels record selectType "2", all others "1"; the handling branch passes it
        // through.
        String selectType = DeductionConstant.isAsyncGxRequest(dkType) ? "2" : "1";
        // Four outcomes mirror handleResult: full lists update each invoice, errcode 10006 records
        // a failure, an accepted async request is marked handling, and anything else records
        // failure "0200". Unlike handleResult, asyncFlag "1" alone also counts as accepted.
        if (resultData != null && resultData.get("success") != null && resultData.get("fail") != null) {
            invoiceDeductService.updateInvoiceStatus(reqObject, resultData, batchNo, message, selectType);
            successNum = resultData.getJSONArray("success").size();
            failNum = resultData.getJSONArray("fail").size();
        } else if (Objects.equals("10006", jsonResult.getString("errcode"))) {
            invoiceDeductService.insertSelectAccount(reqObject, "10006", jsonResult.getString("description"), batchNo, "1", "2", false);
            // Without per-invoice lists, every invoice in the request is counted together, here as
            // failed.
            failNum = reqObject.getJSONArray("invoices").size();
        } else if (ResultContant.isSuccess(jsonResult)
                && (DeductionConstant.isAsyncGxRequest(dkType) || "1".equals(asyncFlag))) {
            //异步勾选渠道或异步请求：接口受理成功，状态置为处理中，等待状态回调
            invoiceDeductService.insertSelectAccount(reqObject, ErrorType.STATUS_HANDLING.getCode(), null, batchNo, selectType, "3",
                    false);
            // Accepted requests count every invoice as successful for the log, although their
            // status is still handling.
            successNum = reqObject.getJSONArray("invoices").size();
        } else {
            invoiceDeductService.insertSelectAccount(reqObject, "0200", jsonResult.getString("description"), batchNo, "1", "2", false);
            failNum = reqObject.getJSONArray("invoices").size();
        }
        // The counts are used only for this log line.
        LOGGER.info("SelectAuthService - 调用发票勾选接口，异步更新发票的状态信息，成功数量:{},失败数量:{}",
                successNum,
                failNum);
    }
}
