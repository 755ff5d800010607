/*
 * Switches the Lq in/out download to incremental results by setting the data type from the log and
 * overriding the request.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.download.impl.LqInOutInvoiceDownServiceImpl;

/**
 * 乐企增量下载结果（日志 inout 4 进项增量、5 销项增量，任务号为乐企的增量任务流水号）：按页查询增量结果（api_type CXZLFPXZJG，
 * 另带数据类型 sjlx 1 进项、2 销项），其余同乐企进销项下载
 */
public class LqIncrementDownResultDealTask extends LqInOutInvoiceDownServiceImpl {

    /** 正在下载的日志的数据类型 */
    private String dataType;

    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String nsrsbh) {
        // Log inout 5 maps to sjlx 2, and any other inout maps to 1. This must run before
        // super.invoiceDown, because getRequest reads the field on this same instance.
        dataType = "5".equals(downLog.getString("inout")) ? "2" : "1";
        return super.invoiceDown(downLog, requestContext, orgId, nsrsbh);
    }

    @Override
    protected JSONObject getRequest(JSONObject bodyParam) {
        JSONObject param = super.getRequest(bodyParam);
        // Only api_type and sjlx change; nsrsbh, lsh, page and page size stay as the parent builds
        // them.
        param.put("api_type", "CXZLFPXZJG");
        param.put("sjlx", dataType);
        return param;
    }
}
