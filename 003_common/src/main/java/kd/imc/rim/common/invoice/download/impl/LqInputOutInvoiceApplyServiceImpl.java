/*
 * Sends a download application to the Lq channel and hands the outcome to dealResult from
 * InputOutInvoiceApplyService. The request carries the tax number, the api_type from getApiType,
 * the data type, the invoice types and the invoice date range formatted by DateUtils.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 乐企（dkType 5）进销项下载申请（api_type SQJXXFPXZ {sjlx 数据类型, fplxs 发票类型, kprqq, kprqz} → data{lsh}），流水号记为任务号
 */
public class LqInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(LqInputOutInvoiceApplyServiceImpl.class);

    @Override
    public void applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType,
                                         String dataType, Long orgId, String taxNo, Date begin, Date end) {
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("api_type", getApiType());
        param.put("sjlx", dataType);
        param.put("fplxs", invoiceType);
        param.put("kprqq", DateUtils.format(begin));
        param.put("kprqz", DateUtils.format(end));
        JSONObject resultJson;
        try {
            // Any exception from building the service or calling it is logged with the tax number
            // and turned into a 0202 failure, so dealResult runs in every case.
            resultJson = ((LqDeductService) DeductServiceFactory.newInstanceForDeduct("5", orgId)).allEPostAppJson(param);
        } catch (Exception e) {
            LOGGER.error("乐企进销项申请失败:" + taxNo, e);
            resultJson = ResultContant.createJSONObject("0202", "进销项申请失败");
        }
        if (ResultContant.isSuccess(resultJson)) {
            JSONObject data = resultJson.getJSONObject("data");
            // The Lq serial number lsh is copied to rwh, the same task key that the dkType 4 apply
            // passes to dealResult. lsh itself stays in data.
            data.put("rwh", data.getString("lsh"));
        }
        dealResult(resultJson, initDynamicObject, logId, orgId, taxNo, invoiceType);
    }

    /**
     * Subclasses override this to reuse the request for another Lq application type.
     */
    protected String getApiType() {
        return "SQJXXFPXZ";
    }
}
