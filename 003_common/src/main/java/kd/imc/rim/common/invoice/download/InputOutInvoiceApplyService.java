/*
 * Subclasses implement the channel-specific apply call. dealResult is the shared step that stores
 * an apply reply. It resolves the download log, assigns a batch number if there is none, writes
 * the organization, tax number, mapped invoice type and modify time, and then writes either the
 * task fields for a success or the failure status with its text. The log is saved in a single save
 * call.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.UUID;

/**
 * 进销项发票下载申请：每个渠道一个实现，由 InvoiceDownServiceFactory 创建。申请结果记在下载日志 rim_down_log 上，
 * 成功时为申请中（gov_status "6"），之后由进销项下载服务按任务号（taskno）下载。
 */
public abstract class InputOutInvoiceApplyService {

    /**
     * 申请下载开票日期 begin 至 end 的发票
     *
     * @param logId             下载日志id
     * @param initDynamicObject 没有 logId 的日志时记录申请的日志（未保存的 rim_down_log，为空时新建）
     * @param invoiceType       发票类型（发票云类型编码）
     * @param dataType          数据类型 1-进项 2-销项
     */
    public abstract void applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType,
                                                  String dataType, Long orgId, String taxNo, Date begin, Date end);

    /**
     * 记录申请结果：成功时任务号（data.rwh）、请求号（data.requuid）、申请时间，申请中（"6"），从第1步下载；失败时申请失败（"7"）
     * 和失败说明
     */
    protected void dealResult(JSONObject resultJson, DynamicObject initDynamicObject, Long logId, Long orgId,
                              String taxNo, String invoiceType) {
        // The log is resolved in order: the saved log for logId, then the caller's unsaved log,
        // then a new one. createtime is set only for the last two, so an existing log keeps its
        // creation time.
        DynamicObject downLog = logId == null ? null : BusinessDataServiceHelper.loadSingle(logId, "rim_down_log");
        if (downLog == null) {
            downLog = initDynamicObject != null ? initDynamicObject
                    : BusinessDataServiceHelper.newDynamicObject("rim_down_log");
            downLog.set("createtime", new Date());
        }
        // A batch number already on the log is kept.
        if (StringUtils.isEmpty(downLog.getString("batch_no"))) {
            downLog.set("batch_no", InvoiceDownloadConstant.DOWN_BATCH_PREFIX + UUID.getBatchNo());
        }
        downLog.set("org", orgId);
        downLog.set("tax_no", taxNo);
        downLog.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType));
        downLog.set("modifytime", new Date());
        JSONObject data = resultJson == null ? null : resultJson.getJSONObject("data");
        // A null reply, or a successful reply without data, is recorded as a failure.
        if (ResultContant.isSuccess(resultJson) && data != null) {
            downLog.set("taskno", data.getString("rwh"));
            downLog.set("requestid", data.getString("requuid"));
            downLog.set("apply_date", new Date());
            downLog.set("apply_step", 1);
            downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING);
            // Clears any description left by an earlier failed apply.
            downLog.set("description", null);
        } else {
            // On failure, taskno, requestid, apply_date and apply_step keep their previous values.
            downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
            String description = resultJson == null ? null : resultJson.getString("description");
            // The description keeps only its first 255 characters; a 300-character text is stored
            // as 255 characters, and null stays null.
            downLog.set("description", description != null && description.length() > 255
                    ? description.substring(0, 255) : description);
        }
        SaveServiceHelper.save(new DynamicObject[]{downLog});
    }
}
