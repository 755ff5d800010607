/*
 * Runs a two-phase file download for one log through the dkType 4 channel: apply once, then
 * download by task number. The taskno stored on the log marks which phase the log is in, so a log
 * that already has one skips the apply on later runs. Each returned file is Base64-decoded and
 * uploaded. The invoices, with the resulting file address, are staged through
 * insertInputOutDataSyncLog, which also saves the log. Every failure path goes through fail, which
 * marks the log apply-failed, records the message and saves the log.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Base64;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 数电税局（dkType 4）发票文件下载（日志 inout 7 进项、8 销项）：日志没有任务号时，为日志的申请（json_tag 的 invoices
 * [{invoiceCode, invoiceNo}]）申请文件下载（applyInvoiceFile），批次号记为任务号；再按任务号下载文件（downInvoiceFile），
 * 文件存入文件服务，发票（代码、号码、文件类型、xmlUrl 文件地址）记入台账和暂存发票，日志记为已下载（8），失败时申请失败（7）
 */
public class NewEtaxInvoiceFileDownServiceImpl extends InvoiceDownService {

    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        // The off switch is checked before any channel call.
        if (checkOffFlag("4")) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "下载已配置关闭,请重新配置");
        }
        if (orgId == 0) orgId = requestContext.getOrgId();
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct("4", orgId);
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        JSONObject resultJson;
        // An empty taskno means no apply has succeeded yet. A missing json_tag sends a null
        // invoice list.
        if (StringUtils.isEmpty(downLog.getString("taskno"))) {
            JSONObject apply = JSON.parseObject(downLog.getString("json_tag"));
            param.put("invoices", apply == null ? null : apply.getJSONArray("invoices"));
            resultJson = deductService.applyInvoiceFile(param);
            if (!ResultContant.isSuccess(resultJson)) {
                return fail(downLog, resultJson);
            }
            // The batch number is kept on the log before the download call. If the download then
            // fails, fail saves it, and the next run goes straight to downloading.
            downLog.set("taskno", resultJson.getJSONObject("data").getString("batchNo"));
        }
        param.put("batchNo", downLog.getString("taskno"));
        resultJson = deductService.downInvoiceFile(param);
        if (!ResultContant.isSuccess(resultJson)) {
            return fail(downLog, resultJson);
        }
        JSONArray files = resultJson.getJSONObject("data").getJSONArray("files");
        JSONArray invoices = new JSONArray();
        try {
            for (int i = 0; i < files.size(); i++) {
                JSONObject file = files.getJSONObject(i);
                JSONObject invoice = new JSONObject();
                invoice.put("invoiceCode", file.getString("invoiceCode"));
                invoice.put("invoiceNo", file.getString("invoiceNo"));
                invoice.put("fileType", file.getString("fileType"));
                // The file body is decoded from Base64 and uploaded with its file type, and the
                // returned value is staged as xmlUrl.
                invoice.put("xmlUrl", FileConvertUtils.upload(Base64.getDecoder().decode(file.getString("fileContent")),
                        file.getString("fileType")));
                invoices.add(invoice);
            }
        } catch (IOException e) {
            // An IO error on any file abandons the whole batch: nothing is staged and the log is
            // marked failed.
            return fail(downLog, ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "文件保存失败:" + e.getMessage()));
        }
        JSONObject staged = new JSONObject();
        staged.put("data", invoices);
        // No files marks the log as no-invoice; otherwise it is marked downloaded.
        downLog.set("gov_status", invoices.isEmpty() ? InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE
                : InvoiceDownloadConstant.GOV_STATUS_INOUT_DOWNLOAD);
        // The empty description replaces any earlier failure message before the log is saved.
        setDescription(downLog, "");
        // The log's own inout (7 or 8) becomes the staged data type, and the helper saves the log
        // with its new status and taskno.
        insertInputOutDataSyncLog(downLog, staged, downLog.getString("inout"));
        return resultJson;
    }

    private JSONObject fail(DynamicObject downLog, JSONObject resultJson) {
        downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
        setDescription(downLog, resultJson);
        SaveServiceHelper.save(new DynamicObject[]{downLog});
        return resultJson;
    }
}
