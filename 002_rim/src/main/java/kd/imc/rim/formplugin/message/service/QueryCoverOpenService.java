/*
 * Answers an API request that takes a bill id and bill type and returns one JSON object holding
 * that bill's cover entries, attachments and invoices, plus invoice totals and counts.
 * doCustomService wraps doBusiness and turns any thrown exception into a failed ApiResult.
 * doBusiness checks the parameters and puts the cover and attachment arrays from
 * ExpenseRelationService into the result, renaming some attachment fields on the way. It then adds
 * the invoices from InputService and calls otherInfo, which reads the arrays already in the
 * result. Only when the rim_config url_encode setting is "1" are the path fields of every entry
 * URL-encoded, and this happens after the totals are computed.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.formplugin.message.InputService;

/**
 * 发票云API查询封面
 */
public class QueryCoverOpenService implements IBillWebApiPlugin {

    private static Log LOGGER = LogFactory.getLog(QueryCoverOpenService.class);

    /**
     * Returns the business result as is. On an exception the result is not a success: a
     * MsgException keeps its own code and message and is logged at info; any other exception is
     * logged at error, gets the FAIL code and has its text placed in data rather than in message.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Starts out as a failure and is returned only when an exception is caught, because
        // doBusiness returns its own result otherwise.
        ApiResult result = new ApiResult();
        result.setSuccess(Boolean.FALSE);
        result.setErrorCode("0000");
        try {
            return doBusiness(params);
        } catch (MsgException e) {
            LOGGER.info("【发票云API】查询封面失败：", e);
            result.setErrorCode(e.getErrorCode());
            result.setMessage(e.getMessage());
        } catch (Exception e) {
            LOGGER.error("【发票云API】查询封面失败：", e);
            result.setErrorCode(ErrorType.FAIL.getCode());
            result.setData(e.getMessage());
        }
        return result;
    }

    public ApiResult doBusiness(Object reqObject) {
        // The request map is serialized and parsed back so its fields can be read with JSONObject
        // getters; a null parse result gives a PARAM_NULL failure.
        JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        LOGGER.info("【发票云API】查询封面，data:{}", data);
        if(data == null){
            return getErrorResult(ErrorType.PARAM_NULL);
        }
        // billId is used as the expense id and billType as the entity id; if either is blank, a
        // failure naming that field is returned before any query runs.
        String expenseId = data.getString("billId");
        if(StringUtils.isBlank(expenseId)){
            return ApiResult.fail("billId为空", ErrorType.PARAM_NULL.getCode());
        }
        String entityId = data.getString("billType");
        if(StringUtils.isBlank(entityId)){
            return ApiResult.fail("billType为空", ErrorType.PARAM_NULL.getCode());
        }
        JSONObject result = new JSONObject();

        ExpenseRelationService ers = new ExpenseRelationService();
        // The "cover" and "attachment" arrays taken from this lookup are the same objects placed
        // into result, so the in-place renaming done by tranceAttachment shows up in the response.
        JSONObject coverAndAttach = ers.queryCoverAndAttach(expenseId, entityId, null, null);
        JSONArray cover = coverAndAttach.getJSONArray("cover");
        result.put("cover", cover);
        JSONArray attachment = coverAndAttach.getJSONArray("attachment");
        tranceAttachment(attachment);
        result.put("attachment", attachment);

        InputService inputService = new InputService();
        Map<String,String> param = Maps.newHashMapWithExpectedSize(2);
        param.put("expenseId", expenseId);
        param.put("entityId", entityId);
        // When the lookup map has no "data", an empty array is used instead, so otherInfo and
        // pathEncode still find an "invoice" array.
        Map<String, Object> invoiceInfo = inputService.queryInvoiceByExpense(param);
        Object invoiceData = invoiceInfo.get("data");
        if (invoiceData != null) {
            result.put("invoice", invoiceData);
        } else {
            result.put("invoice", new JSONArray());
        }
        // Must follow the three puts above, since the totals and counts are read back from the
        // "invoice" and "attachment" entries of result.
        otherInfo(result);

        // Only the exact value "1" turns encoding on; any other value leaves the paths as
        // returned.
        String urlEncode = ImcConfigUtil.getValue("rim_config", "url_encode");
        if (StringUtils.equals(urlEncode, "1")) { //中文路径转为url编码
            try {
                extResultHandle(result);
            } catch (UnsupportedEncodingException e) {
                // An encoding failure discards the gathered data and returns a FAIL result.
                LOGGER.info("【发票云API】查询封面，错误信息：{}", e);
                return ApiResult.fail("转换path路径失败。", ErrorType.FAIL.getCode());
            }
        }
        LOGGER.info("【发票云API】查询封面，结果：{}", result.toJSONString());
        ApiResult apiResult = successResult();
        apiResult.setData(result);
        return apiResult;
    }

    /**
     * Encodes each of the three arrays in place inside result.
     */
    private void extResultHandle(JSONObject result) throws UnsupportedEncodingException {
        JSONArray cover = result.getJSONArray("cover");
        pathEncode(cover);
        JSONArray attachment = result.getJSONArray("attachment");
        pathEncode(attachment);
        JSONArray invoice = result.getJSONArray("invoice");
        pathEncode(invoice);
    }

    /**
     *  path路径转为url编码
     */
    private void pathEncode(JSONArray infos) throws UnsupportedEncodingException {
        // Only the seven keys below are encoded, and blank values are skipped. URLEncoder also
        // encodes slashes and turns spaces into "+", so "/a b/c.pdf" becomes "%2Fa+b%2Fc.pdf".
        for (int i = 0; i < infos.size(); i++){
            JSONObject info = infos.getJSONObject(i);
            // 原始文件path
            String localUrl = info.getString("localUrl");
            if (StringUtils.isNotBlank(localUrl)) {
                info.put("localUrl", URLEncoder.encode(localUrl, "utf-8"));
            }
            String pdfurl = info.getString("pdfurl");
            if (StringUtils.isNotBlank(pdfurl)) {
                info.put("pdfurl", URLEncoder.encode(pdfurl, "utf-8"));
            }
            // 原始文件下载路径
            String downloadUrl = info.getString("downloadUrl");
            if (StringUtils.isNotBlank(downloadUrl)) {
                info.put("downloadUrl", URLEncoder.encode(downloadUrl, "utf-8"));
            }
            // 原始文件预览路径
            String kdcloudUrl = info.getString("kdcloudUrl");
            if (StringUtils.isNotBlank(kdcloudUrl)) {
                info.put("kdcloudUrl", URLEncoder.encode(kdcloudUrl, "utf-8"));
            }
            String snapshotUrl = info.getString("snapshotUrl");
            if (StringUtils.isNotBlank(snapshotUrl)) {
                info.put("snapshotUrl", URLEncoder.encode(snapshotUrl, "utf-8"));
            }

            // path路径
            String imageUrl = info.getString("imageUrl");
            if (StringUtils.isNotBlank(imageUrl)) {
                info.put("imageUrl", URLEncoder.encode(imageUrl, "utf-8"));
            }
            String originalGraphUrl = info.getString("originalGraphUrl");
            if (StringUtils.isNotBlank(originalGraphUrl)) {
                info.put("originalGraphUrl", URLEncoder.encode(originalGraphUrl, "utf-8"));
            }
        }
    }

    /**
     * The caller sets the data after this; the message is the name of the SUCCESS error type.
     */
    public ApiResult successResult() {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        return result;
    }

    /**
     * Sums amounts over the invoice entries. An entry adds its taxAmount when present and falls
     * back to totalTaxAmount only when it has none. For example, {totalAmount 100, taxAmount 13}
     * and {totalAmount 50, totalTaxAmount 6.5} give totalAmount 150 and totalTaxAmount 19.5.
     * Entries with no totalAmount add nothing to it, and the counts are the plain array sizes.
     */
    private void otherInfo(JSONObject result) {
        JSONArray invoices = result.getJSONArray("invoice");
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        if (!CollectionUtils.isEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoiceJson = invoices.getJSONObject(i);
                if (StringUtils.isNotEmpty(invoiceJson.getString("totalAmount")))
                    totalAmount = totalAmount.add(invoiceJson.getBigDecimal("totalAmount"));
                if (StringUtils.isNotEmpty(invoiceJson.getString("taxAmount")))
                    totalTaxAmount = totalTaxAmount.add(invoiceJson.getBigDecimal("taxAmount"));
                else if (StringUtils.isNotEmpty(invoiceJson.getString("totalTaxAmount")))
                    totalTaxAmount = totalTaxAmount.add(invoiceJson.getBigDecimal("totalTaxAmount"));
            }
        }
        result.put("totalAmount", totalAmount);
        result.put("totalTaxAmount", totalTaxAmount);
        result.put("invoiceCount", invoices.size());
        result.put("attachmentCount", result.getJSONArray("attachment").size());
    }
    //查询封面返回的附件字段调整
    private void tranceAttachment(JSONArray attachment) {
    	for (Object object : attachment) {
    		JSONObject att = (JSONObject) object;
    		att.put("attachmentType", att.get("fileType"));
    		att.remove("fileType");
    		att.put("attachmentName", att.get("attachName"));
    		att.remove("attachName");
    		att.put("gatherTime", att.get("createTime"));
    		att.remove("createTime");
		}
    }

    /**
     * Builds a failure that uses the error type's name as the message and its code as the error
     * code.
     */
    private ApiResult getErrorResult(ErrorType error) {
        return ApiResult.fail(error.getName(), error.getCode());
    }

}
