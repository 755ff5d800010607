/*
 * Base for every download channel and kind. The two-argument invoiceDown reads the log's org and
 * tax number and hands off to the abstract four-argument form that each subclass implements.
 * Subclasses then use the helpers here to build download logs and to stage invoices.
 * insertHeaderSyncAccount and insertInputOutDataSyncLog both pass the invoices to saveAccounts
 * before saving the log. The default hooks report that the channel cannot download
 * (downLoadInvoices returns 0002) and that the download is not switched off (checkOffFlag() is
 * false), so subclasses override them as needed. The class keeps no instance state.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 发票下载服务：每个渠道、每种下载（表头、税期、进销项、初始化、文件）一个实现，由 InvoiceDownServiceFactory 创建。
 * 下载的发票先记入中间表：下载日志 rim_down_log 一个批次（batch_no）一行，每张发票一行台账 rim_down_account（serial_no,
 * data_type_tb, status "2" 待同步）和一行暂存发票 rim_down_input（serial_no, inout, 发票JSON invoice_json），
 * 再由 InvoiceDownHelper.dealInvoice 转为发票（台账 status "1"）。
 */
public abstract class InvoiceDownService {

    /** 发票日志说明的最大长度 */
    private static final int DESCRIPTION_LENGTH = 255;

    /**
     * 按日志的组织（没有时为 0，由实现取当前组织）和税号下载
     */
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext rc) {
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        return invoiceDown(downLog, rc, orgId, downLog.getString("tax_no"));
    }

    /**
     * Each subclass does the whole download for one log here and returns the channel result. orgId
     * may be 0, and some implementations then fall back to the request context's org.
     */
    public abstract JSONObject invoiceDown(DynamicObject downLog, RequestContext rc, Long orgId, String taxNo);

    /**
     * 向渠道请求一次下载，默认渠道不支持
     */
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        return ResultContant.createJSONObject("0002", "该渠道暂不支持该功能");
    }

    /**
     * 本服务的下载是否已配置关闭，默认不关闭
     */
    public boolean checkOffFlag() {
        return false;
    }

    /**
     * 渠道（抵扣类型）的下载是否已配置关闭：配置 rim_deduction 的 down_check_config_key 列出关闭下载的抵扣类型（逗号分隔）
     */
    public boolean checkOffFlag(String dkType) {
        String value = RimConfigUtils.getConfig("rim_deduction", InvoiceDownloadConstant.DOWN_CHECK_CONFIG_KEY);
        // A dkType that is not in the configured list means downloading stays on. Subclasses call
        // this with their own channel code, e.g. 4 or 5.
        return CommonUtils.getMultiValues(value).contains(dkType);
    }

    /**
     * The key is the fixed prefix plus the tax number, so callers using it get one key per tax
     * number.
     */
    protected String getLockKey(String taxNo) {
        return InvoiceDownloadConstant.DOWN_INVOICE_LOCK + taxNo;
    }

    /**
     * The batch number is the fixed prefix plus a new UUID batch number, giving each call its own
     * batch_no for the log and its staged rows.
     */
    protected String getDownBatchNo() {
        return InvoiceDownloadConstant.DOWN_BATCH_PREFIX + UUID.getBatchNo();
    }

    /**
     * 新的表头下载日志（inout "3"），未保存
     */
    public DynamicObject getDownLogDynamicObject(String batchNo, String taskNo, Long orgId, String taxNo, int totalNum,
                                                 String syncType) {
        DynamicObject downLog = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        downLog.set("batch_no", batchNo);
        downLog.set("taskno", taskNo);
        downLog.set("org", orgId);
        downLog.set("tax_no", taxNo);
        downLog.set("total_num", totalNum);
        downLog.set("success_num", 0);
        downLog.set("sync_type", syncType);
        downLog.set("inout", InvoiceDownloadConstant.DATA_TYPE_HEADER);
        // One Date instance feeds both timestamps, so a new log starts with createtime equal to
        // modifytime.
        Date now = new Date();
        downLog.set("createtime", now);
        downLog.set("modifytime", now);
        return downLog;
    }

    /**
     * 同上，带发票类型；注意任务号在前、批次号在后
     */
    public DynamicObject getDownLogDynamicObject(String taskNo, String batchNo, Long orgId, String taxNo, int totalNum,
                                                 String syncType, Long invoiceType) {
        DynamicObject downLog = getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo, totalNum, syncType);
        downLog.set("invoice_type", invoiceType);
        return downLog;
    }

    /**
     * 表头发票记入台账和暂存发票（进项，data_type_tb "1"）；日志记下下载的起始日期 startDate（为空时不记），记为头数据入库成功
     * （gov_status "3"）并保存
     */
    public void insertHeaderSyncAccount(DynamicObject syncLog, Date startDate, JSONArray invoices) {
        // A null list becomes an empty array, which saveAccounts skips, so the log is still marked
        // header-success and saved even with nothing to stage.
        saveAccounts(syncLog, invoices == null ? new JSONArray() : invoices, InvoiceDownloadConstant.DATA_TYPE_INPUT);
        // A null startDate leaves any invoice_startdate already on the log unchanged;
        // InvoiceTableDownServiceImpl passes null here.
        if (startDate != null) {
            syncLog.set("invoice_startdate", startDate);
        }
        syncLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_HEADER_SUCC);
        syncLog.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{syncLog});
    }

    protected void setDescription(DynamicObject log, String description) {
        // Longer text is cut to the first 255 characters, e.g. a 300-character error keeps
        // characters 0 to 254. Null passes through and is stored as null.
        if (description != null && description.length() > DESCRIPTION_LENGTH) {
            description = description.substring(0, DESCRIPTION_LENGTH);
        }
        log.set("description", description);
    }

    protected void setDescription(DynamicObject log, JSONObject result) {
        // A null result stores a null description, as does a result without a description key.
        setDescription(log, result == null ? null : result.getString("description"));
    }

    /**
     * 进销项一步的发票（data 与 unFinishData）记入台账和暂存发票（data_type_tb 为 inout），日志的发票数累加，保存日志
     */
    protected void insertInputOutDataSyncLog(DynamicObject downLog, JSONObject resultJson, String inout) {
        JSONArray invoices = new JSONArray();
        // Both arrays are merged in order, data first, and either may be missing. E.g. 50 data and
        // 10 unFinishData invoices stage 60 invoices.
        for (String key : new String[]{"data", "unFinishData"}) {
            JSONArray array = resultJson.getJSONArray(key);
            if (array != null) {
                invoices.addAll(array);
            }
        }
        saveAccounts(downLog, invoices, inout);
        // total_num accumulates across calls for the same log: a log at 100 that receives the 60
        // above ends at 160.
        downLog.set("total_num", downLog.getInt("total_num") + invoices.size());
        downLog.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{downLog});
    }

    /**
     * 每张发票一行台账（待同步）和一行暂存发票，同一序列号
     */
    private void saveAccounts(DynamicObject downLog, JSONArray invoices, String dataType) {
        // Empty input writes nothing, so callers may always call this and still save their log.
        if (invoices.isEmpty()) {
            return;
        }
        String batchNo = downLog.getString("batch_no");
        // Only the staged input row carries the org. The account row gets batch, serial, type,
        // status, tax number and invoice code and number.
        Object orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        String taxNo = downLog.getString("tax_no");
        // Capacity is twice the invoice count because every invoice adds exactly two rows.
        List<DynamicObject> rows = new ArrayList<>(invoices.size() * 2);
        Date now = new Date();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // A fresh serial number per invoice is the only link between its account row and its
            // input row.
            String serialNo = UUID.randomUUID();
            DynamicObject account = BusinessDataServiceHelper.newDynamicObject("rim_down_account");
            account.set("batch_no", batchNo);
            account.set("serial_no", serialNo);
            account.set("data_type_tb", dataType);
            account.set("status", InvoiceDownloadConstant.SYNC_STATUS_NO);
            account.set("tax_no", taxNo);
            account.set("invoice_code", invoice.getString("invoiceCode"));
            account.set("invoice_no", invoice.getString("invoiceNo"));
            account.set("createtime", now);
            rows.add(account);
            DynamicObject input = BusinessDataServiceHelper.newDynamicObject("rim_down_input");
            input.set("batch_no", batchNo);
            input.set("serial_no", serialNo);
            input.set("inout", dataType);
            input.set("org", orgId);
            input.set("tax_no", taxNo);
            input.set("invoice_code", invoice.getString("invoiceCode"));
            input.set("invoice_no", invoice.getString("invoiceNo"));
            // The full invoice JSON goes only on the input row; the account row holds just the
            // code and number.
            input.set("invoice_json", invoice.toJSONString());
            rows.add(input);
        }
        // All rows of the batch go in one save call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
