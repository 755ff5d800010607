/*
 * Answers an asynchronous selection task query from its select log and pages the invoices.
 * queryAsyncResult checks the parameters, takes the result from the inherited queryAsyncResult,
 * then pages it. getResult first lets the channel's async select service refresh a log whose
 * handle_status is "3", then reads the status again. Statuses other than "1" and "2" give the
 * handling answer; otherwise the stored result JSON, or one built from status and description, is
 * returned.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.ListUtils;

/**
 * 勾选异步结果查询（invoiceSelectQuery）：任务的勾选日志处理中时，有异步勾选结果的渠道先向渠道查询勾选结果；
 * 结果按页返回 data{success[], fail[], pageNo, pageSize, totalElement}，成功的发票在前
 */
public class AsyncSelectQueryServiceImpl extends AsyncDeductQueryService {

    @Override
    public JSONObject queryAsyncResult(JSONObject param) {
        checkParam(param);
        checkPageNo(param);
        checkPageSize(param);
        JSONObject result = super.queryAsyncResult(param);
        return page(result, param.getIntValue("pageNo"), param.getIntValue("pageSize"));
    }

    @Override
    public JSONObject getResult(DynamicObject selectLog) {
        String dkType = DeductionConstant.getDkType(selectLog.getString("tax_no"));
        AsyncDeductSelectService selectService = DeductServiceFactory.newInstanceForAsyncDeductSelect(dkType);
        // A null service means the dkType has no async selection query, so the log is read as
        // stored.
        if (selectService != null && "3".equals(selectLog.getString("handle_status"))) {
            selectService.querySelectResult(selectLog);
        }
        // The status is read after the refresh, so any change querySelectResult made to the log
        // counts.
        String handleStatus = selectLog.getString("handle_status");
        String description = selectLog.getString("description");
        if (!"1".equals(handleStatus) && !"2".equals(handleStatus)) {
            return getHandlingResult(description);
        }
        String resultJsonTag = selectLog.getString("result_json_tag");
        // A stored result JSON takes priority over the result built from status and description.
        if (StringUtils.isNotEmpty(resultJsonTag)) {
            return JSON.parseObject(resultJsonTag);
        }
        // 直连渠道的勾选日志只记状态与说明
        return ResultContant.createJSONObject("1".equals(handleStatus) ? ResultContant.success : "0202", description);
    }

    /**
     * 成功、失败的发票合为一列分页，第 pageNo 页仍按成功、失败分开返回
     */
    private JSONObject page(JSONObject result, int pageNo, int pageSize) {
        // Failed results and results without a data object are returned unpaged.
        JSONObject data = ResultContant.isSuccess(result) ? result.getJSONObject("data") : null;
        if (data == null) {
            return result;
        }
        JSONArray success = data.getJSONArray("success") == null ? new JSONArray() : data.getJSONArray("success");
        JSONArray fail = data.getJSONArray("fail") == null ? new JSONArray() : data.getJSONArray("fail");
        int total = success.size() + fail.size();
        // Positions count over successes followed by failures. For example, 12 successes and 13
        // failures with pageNo 2 and pageSize 10 give from 10 and to 20.
        int from = (int) Math.min((long) (pageNo - 1) * pageSize, total);
        int to = Math.min(from + pageSize, total);
        data.put("success", ListUtils.subJSONArray(success, from, to));
        // The fail window is the same range shifted back by the success count. In the example,
        // success is cut at 10..20 and fail at -2..8, so combined positions 10..19 cover successes
        // 10–11 and failures 0–7.
        data.put("fail", ListUtils.subJSONArray(fail, from - success.size(), to - success.size()));
        data.put("pageNo", pageNo);
        data.put("pageSize", pageSize);
        data.put("totalElement", total);
        return result;
    }
}
