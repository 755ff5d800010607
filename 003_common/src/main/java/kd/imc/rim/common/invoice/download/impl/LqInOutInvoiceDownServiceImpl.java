/*
 * Adapts the Lq paging query to the step-based in/out download. Each step's body (taxNo, rwh,
 * step, fpsl) becomes a page query, and the page result is reshaped into applyData plus a plain
 * invoice array under data. Subclasses change the request through getRequest and the staged data
 * type through insertInputOutDataSyncLog.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;

/**
 * 乐企（dkType 5）进销项下载：申请（LqInputOutInvoiceApplyServiceImpl）给的流水号为任务号，按页查询下载结果（api_type CXFPXZJG
 * {lsh, cxym 页码, mys 每页数量} → data{zys 总页数, fpxx[]}），第 n 步即第 n 页；其余（各步的日志、台账和暂存发票）同 dkType 2 的
 * 进销项下载。初始化下载、增量下载同此
 */
public class LqInOutInvoiceDownServiceImpl extends InOutputInvoiceDownServiceImpl {

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        JSONObject param = getRequest(bodyParam);
        LqDeductService deductService = (LqDeductService) DeductServiceFactory.newInstanceForDeduct("5", orgId);
        JSONObject resultJson = deductService.allEPostAppJson(param);
        if (ResultContant.isSuccess(resultJson)) {
            JSONObject data = resultJson.getJSONObject("data");
            int pages = data.getIntValue("zys");
            JSONObject applyData = new JSONObject();
            // 3 有发票，4 无发票
            applyData.put("applyStatus", pages == 0 ? "4" : "3");
            // continueFlag is Y while the page just read comes before the last one. E.g. cxym 2 of
            // zys 3 gives Y, and cxym 3 gives N; zys 0 gives N.
            applyData.put("continueFlag", param.getIntValue("cxym") < pages ? "Y" : "N");
            // The task serial number is reported back as pch.
            applyData.put("pch", param.getString("lsh"));
            resultJson.put("applyData", applyData);
            // data is replaced by the fpxx array, which is the shape insertInputOutDataSyncLog
            // collects from data.
            resultJson.put("data", data.getJSONArray("fpxx"));
        }
        return resultJson;
    }

    /** 一页下载结果的查询 */
    protected JSONObject getRequest(JSONObject bodyParam) {
        JSONObject param = new JSONObject();
        param.put("nsrsbh", bodyParam.getString("taxNo"));
        param.put("api_type", "CXFPXZJG");
        param.put("lsh", bodyParam.getString("rwh"));
        // The step number is used directly as the page number, and fpsl as the page size.
        param.put("cxym", bodyParam.getIntValue("step"));
        param.put("mys", bodyParam.getIntValue("fpsl"));
        return param;
    }

    /**
     * 暂存发票的数据类型：销项（2）、销项增量（5）记为销项 2，进项、进项增量（4）、初始化（6）记为进项 1
     */
    @Override
    protected void insertInputOutDataSyncLog(DynamicObject downLog, JSONObject resultJson, String inout) {
        // E.g. inout 5 stages as 2 and inout 6 as 1; any unlisted value also stages as 1.
        super.insertInputOutDataSyncLog(downLog, resultJson, "2".equals(inout) || "5".equals(inout) ? "2" : "1");
    }
}
