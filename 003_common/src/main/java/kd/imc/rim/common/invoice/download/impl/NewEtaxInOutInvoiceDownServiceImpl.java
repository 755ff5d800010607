/*
 * Pages through the channel's full invoice query for one log. invoiceDown builds searchOpt from
 * the log's date range and data type before the parent step loop runs. downLoadInvoices then adds
 * the page number and size for each step and reshapes the reply into applyData. getDkType picks
 * the channel, so dkType 1 can reuse this class.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 数电税局（dkType 4）进销项下载：税局按开票日期范围分页查询全量发票（downFullInvoice, searchOpt{startTime, endTime, dataType,
 * pageNo, pageSize} → data[], totalElement），第 n 步即第 n 页（每页 fpsl 张），日期范围和数据类型取自下载的日志；
 * 其余（各步的日志、台账和暂存发票）同 dkType 2 的进销项下载
 */
public class NewEtaxInOutInvoiceDownServiceImpl extends InOutputInvoiceDownServiceImpl {

    /** 正在下载的日志的查询条件 */
    private JSONObject searchOpt;

    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String nsrsbh) {
        // searchOpt is per-instance state, and downLoadInvoices relies on it having been set here
        // first on this same object.
        searchOpt = new JSONObject();
        searchOpt.put("startTime", DateUtils.format(downLog.getDate("invoice_startdate")));
        searchOpt.put("endTime", DateUtils.format(downLog.getDate("invoice_enddate")));
        searchOpt.put("dataType", downLog.getString("inout"));
        return super.invoiceDown(downLog, requestContext, orgId, nsrsbh);
    }

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        int pageNo = bodyParam.getIntValue("step");
        int pageSize = bodyParam.getIntValue("fpsl");
        // Cloning keeps the page fields out of the shared searchOpt between steps.
        JSONObject opt = searchOpt.clone();
        opt.put("pageNo", pageNo);
        opt.put("pageSize", pageSize);
        JSONObject param = new JSONObject();
        param.put("taxNo", bodyParam.getString("taxNo"));
        param.put("searchOpt", opt);
        JSONObject resultJson = DeductServiceFactory.newInstanceForDeduct(getDkType(), orgId).downFullInvoice(param);
        if (ResultContant.isSuccess(resultJson)) {
            int total = resultJson.getIntValue("totalElement");
            JSONObject applyData = new JSONObject();
            // 3 有发票，4 该时间段无发票
            applyData.put("applyStatus", total == 0 ? "4" : "3");
            // Continue while the pages read so far cover less than the total. E.g. page 2 of size
            // 100 with total 250 gives 200 < 250, so Y; page 3 gives 300, so N.
            applyData.put("continueFlag", pageNo * pageSize < total ? "Y" : "N");
            // pch echoes the task number rwh from the step body.
            applyData.put("pch", bodyParam.getString("rwh"));
            resultJson.put("applyData", applyData);
        }
        return resultJson;
    }

    /** 渠道类型 */
    protected String getDkType() {
        return "4";
    }
}
