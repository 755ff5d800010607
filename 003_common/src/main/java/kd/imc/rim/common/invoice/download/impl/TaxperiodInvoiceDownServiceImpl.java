/*
 * Overrides the header download's down step. It first asks the channel for the current tax period,
 * then queries the invoices selected in that period, and stages a successful result as a
 * tax-period header log. getDkType chooses both the channel and the off switch, so the dkType 4
 * and 1 subclasses reuse the whole flow.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 按属期下载（dkType 2）：渠道当前税款所属期已勾选的发票（synctype 03，含海关缴款书），与表头下载一样加锁、记入日志、台账和
 * 暂存发票，同步类型为 4，不发回执；已勾选的发票开票日期可早于下载开始日期，故不按开始日期过滤
 */
public class TaxperiodInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {

    private static Log logger = LogFactory.getLog(TaxperiodInvoiceDownServiceImpl.class);

    @Override
    protected JSONObject down(String taxNo, Long orgId, Date startDate, RequestContext requestContext) {
        // An org of 0 falls back to the request context's org before the service is built.
        if (orgId == 0) orgId = requestContext.getOrgId();
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(getDkType(), orgId);
        try {
            JSONObject resultJson = deductService.queryTaxperiod(taxNo);
            if (!ResultContant.isSuccess(resultJson)) {
                // A null period result becomes 0202; any other failure is returned unchanged.
                return resultJson == null ? ResultContant.createJSONObject("0202", "获取抵扣税期失败") : resultJson;
            }
            String skssq = resultJson.getJSONObject("data").getString("skssq");
            JSONObject searchOpt = new JSONObject();
            searchOpt.put("taxPeriod", skssq);
            JSONObject postData = new JSONObject();
            postData.put("taxNo", taxNo);
            postData.put("synctype", "03");
            // The period is split after four characters, so 202403 becomes 2024-03 for
            // synccondition, while searchOpt keeps the raw value.
            postData.put("synccondition", skssq.substring(0, 4) + "-" + skssq.substring(4));
            postData.put("jksbz", "1");
            postData.put("searchOpt", searchOpt);
            resultJson = deductService.queryInvoices(postData);
            if (ResultContant.isSuccess(resultJson)) {
                // The start date is passed as null, and each call uses a new batch number.
                insertHeaderSyncLog(orgId, taxNo, null, getDownBatchNo(), SYNC_TYPE_TAXPERIOD, resultJson);
            }
            return resultJson;
        } catch (MsgException msgException) {
            return ResultContant.createJSONObject(msgException.getErrorCode(), msgException.getErrorMsg());
        } catch (Exception e) {
            logger.error("按属期下载失败:" + taxNo, e);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "按属期下载失败");
        }
    }

    @Override
    public boolean checkOffFlag() {
        // Keyed by getDkType, so each subclass checks its own channel's switch.
        return checkOffFlag(getDkType());
    }

    /** 渠道类型 */
    protected String getDkType() {
        return "2";
    }
}
