/*
 * Downloads input and output invoices for one taxpayer batch from a remote service in numbered
 * steps, and records the outcome on rim_down_log rows. invoiceDown first rejects finished batches
 * and a switched-off download, then builds one request map and takes a distributed lock keyed by
 * tax number. Inside a loop it calls downLoadInvoices, which hands the map to HolytaxDeductService
 * for the given org. Each response's applyStatus sets the log's gov_status and description. While
 * the response carries continueFlag "Y", the same map is changed in place for the next step and
 * the log object is swapped for that step's row.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 进销项发票下载类
 *
 */
public class InOutputInvoiceDownServiceImpl extends InvoiceDownService {

    private static Log logger = LogFactory.getLog(InOutputInvoiceDownServiceImpl.class);

    /**
     * 进销项下载
     *
     * @param downLog     下载日志实体
     * @param requestContext 请求上下文
     * @param orgId       组织ID
     * @param nsrsbh      纳税人识别号
     * @return 下载结果
     */
    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String nsrsbh) {
        logger.info("开始下载进销项发票{}-{}", nsrsbh, downLog.get("batch_no"));
        // 批次状态
        String govStatus = downLog.getString("gov_status");
        // Batches already marked success, in-out downloaded or in-out no-invoice are refused here,
        // so a finished batch is never requested again.
        if (InvoiceDownloadConstant.GOV_STATUS_SUCC.equals(govStatus) || InvoiceDownloadConstant.GOV_STATUS_INOUT_DOWNLOAD.equals(govStatus)
                || InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE.equals(govStatus)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "请选择可下载的批次");
        }
        // 下载开关已关闭时直接返回
        if (checkOffFlag("2")) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "下载已配置关闭,请重新配置");
        }

        String taskNo = downLog.getString("taskno");
        // 查询阶段
        Integer step = downLog.getInt("apply_step");
        // A missing or zero apply_step starts the request at step 1. Later steps come only from
        // continueFlag inside the loop.
        if (null == step || step == 0) {
            step = 1;
        }
        // 组装请求参数
        JSONObject requestMap = new JSONObject();
        requestMap.put("step", step);
        requestMap.put("taxNo", nsrsbh);
        requestMap.put("rwh", taskNo);
        // 设置每阶段获取发票数量
        int fpsl = InvoiceDownloadConstant.getPageSizeFromConfig(500,"hl_inout_down_pagesize");
        requestMap.put("fpsl", fpsl);
        requestMap.put("pch", downLog.getString("tax_batch_no"));
        // An org id of 0 is replaced by the org of the request context before it is used for the
        // service and for new log rows.
        if (orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        String inout = downLog.getString("inout");
        // The dkxx flag is sent only when the batch's inout value is "1". Otherwise the key is
        // left out of the request.
        if ("1".equals(inout)) {
            requestMap.put("dkxx", "1");
        }
        // These values are read from the first log row so that any row created for a later step
        // can copy them, even after downLog points at another row.
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
        Object applyDate = downLog.get("apply_date");
        Object requestid = downLog.get("requestid");
        Object invoiceStartdate = downLog.get("invoice_startdate");
        Object invoiceEnddate = downLog.get("invoice_enddate");
        Object syncType = downLog.get("sync_type");
        requestMap.put("requuid", requestid);
        String key = getLockKey(nsrsbh);
        DLock customLock = DLock.create(key, "下载发票");

        JSONObject resultJson;
        try {
            // The lock is per tax number, so only one download runs for a taxpayer at a time. If
            // another holder has it, 0223 is returned without downloading, and the finally block
            // still closes the lock.
            if (!customLock.tryLock()) {
                return ResultContant.createJSONObject("0223", "上锁失败,该税号正在下载发票");
            }
            while (true) {
                // The task number is checked on the current downLog, which may be a step row
                // loaded or created in an earlier pass. An empty one marks the row apply-failed,
                // saves it and ends the download.
                if (StringUtils.isEmpty(downLog.getString("taskno"))) {
                    downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
                    downLog.set("modifytime", new Date());
                    setDescription(downLog,"任务号为空");
                    SaveServiceHelper.save(new DynamicObject[] {downLog});
                    return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "任务号为空");
                }

                try {
                    resultJson = downLoadInvoices(requestMap, orgId);
                    String description ;
                    //如果已下载成功
                    if (null != resultJson && ResultContant.isSuccess(resultJson)) {
                        JSONObject applyData = resultJson.getJSONObject("applyData");
                        logger.info("进销项下载结果:税号{},任务号{},结果{}", nsrsbh, taskNo, applyData);
                        if (!ObjectUtils.isEmpty(applyData)) {
                            description = resultJson.getString("description");
                            String applyStatus = applyData.getString("applyStatus");
                            downLog.set("download_errcode", applyStatus);
                            // Status codes 1, 6, 8 and 9 all mark the batch apply-failed, and the
                            // description returned by the service is kept.
                            if ("1".equals(applyStatus) || "6".equals(applyStatus) || "8".equals(applyStatus) || "9".equals(applyStatus)) {
                                downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
                            }
                            else if ("3".equals(applyStatus)) {
                                JSONArray dataArray = resultJson.getJSONArray("data");
                                JSONArray unFinishArray = resultJson.getJSONArray("unFinishData");
                                if (!CollectionUtils.isEmpty(dataArray) || !CollectionUtils.isEmpty(unFinishArray)) {
                                    downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_DOWNLOAD);
                                    description = "";
                                } else {
                                    description = "解析数据失败，返回发票数据为空";
                                }
                            } else if ("4".equals(applyStatus)) {
                                downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE);
                                description = "";
                            } else if ("7".equals(applyStatus)) {
                                // Status 7 fails the batch only once the apply date plus the
                                // configured days (default 3) has passed. Example: applied on the
                                // 10th with 3 days gives the 13th; a run on the 14th marks it
                                // apply-failed, while a run on the 12th leaves the status
                                // unchanged.
                                Date applyDateValue = downLog.getDate("apply_date");
                                int addDay = InvoiceDownloadConstant.getPageSizeFromConfig(3,"hl_inout_down_again_day");
                                applyDateValue = DateUtils.addDay(applyDateValue, addDay);
                                if (applyDateValue.compareTo(new Date()) < 0) {
                                    downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
                                }
                            }

                            setDescription(downLog, description);
                            // The sync log is written for every step that reaches here, before the
                            // continue flag is checked, so a step that leads to another is also
                            // recorded.
                            insertInputOutDataSyncLog(downLog, resultJson, inout);
                            // On "Y" the step number and the returned pch are written into the
                            // shared request map, so the next pass of the loop asks for the next
                            // step of the same batch.
                            if ("Y".equals(applyData.getString("continueFlag"))) {
                                step++;
                                requestMap.put("pch", applyData.getString("pch"));
                                requestMap.put("step", step);
                                // Task number, next step and inout together identify an existing
                                // row for that step. Reusing it keeps a rerun from creating
                                // duplicate rows; only the first of up to 10 keys is loaded.
                                QFilter tasknoFilter = new QFilter("taskno", "=", taskNo);
                                QFilter inoutFilter = new QFilter("inout", "=", inout);
                                QFilter stepFilter = new QFilter("apply_step", "=", step);
                                //查询发票批次是否已存在
                                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_down_log",
                                        new QFilter[] {tasknoFilter, stepFilter, inoutFilter}, null, 10);
                                if (!CollectionUtils.isEmpty(idList)) {
                                    downLog = BusinessDataServiceHelper.loadSingle(idList.get(0), "rim_down_log");
                                } else {
                                    // A new step row copies the batch fields captured before the
                                    // loop and gets its own batch_no from getDownBatchNo.
                                    downLog = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
                                    downLog.set("org", orgId);
                                    downLog.set("tax_batch_no", applyData.getString("pch"));
                                    downLog.set("batch_no", getDownBatchNo());
                                    downLog.set("apply_step", step);
                                    downLog.set("inout", inout);
                                    downLog.set("sync_type", syncType);
                                    downLog.set("invoice_type", invoiceType);
                                    downLog.set("apply_date", applyDate);
                                    downLog.set("requestid", requestid);
                                    downLog.set("taskno", taskNo);
                                    downLog.set("invoice_startdate", invoiceStartdate);
                                    downLog.set("invoice_enddate", invoiceEnddate);
                                    downLog.set("tax_no", nsrsbh);
                                    downLog.set("createtime", new Date());
                                }
                                // From here on downLog refers to the next step's row, so later
                                // status changes, descriptions and saves in the loop go to that
                                // row.
                                downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING);
                            } else {
                                // Without a continue flag the download ends with the service
                                // result as returned.
                                return resultJson;
                            }

                        } else {
                            // A successful response that lacks applyData is turned into error
                            // 0211, stored on the row and returned.
                            resultJson = ResultContant.createJSONObject("0211", "applyData为空");
                            setDescription(downLog, resultJson);
                            SaveServiceHelper.save(new DynamicObject[] {downLog});
                            return resultJson;
                        }

                    } else {
                        // A null response is replaced by a generic 0202 failure so that the
                        // description and log lines below have an object to read.
                        if (null == resultJson) {
                            resultJson = ResultContant.createJSONObject("0202", "进销项下载失败");
                        }
                        // Two service errors are matched by code and by text in the description:
                        // 1110 mentioning 全电 sets download_errcode 13, and 19999 mentioning
                        // 任务号是否正确 sets 14. Both mark the batch apply-failed. Any other failure
                        // changes only the description.
                        if (null != resultJson && "1110".equals(resultJson.getString("errcode"))
                                && StringUtils.contains(resultJson.getString("description"), "全电")) {
                            downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
                            downLog.set("download_errcode", "13");
                        }else if (null != resultJson && "19999".equals(resultJson.getString("errcode"))
                                && StringUtils.contains(resultJson.getString("description"), "任务号是否正确")){
                            downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
                            downLog.set("download_errcode", "14");
                        }
                        setDescription(downLog, resultJson);
                        SaveServiceHelper.save(new DynamicObject[] {downLog});
                        logger.info("进销项下载结果:税号{},任务号{},结果{}", nsrsbh, taskNo, resultJson);
                        return resultJson;
                    }
                } catch (MsgException msgException) {
                    // A MsgException keeps its own error code and message in both the stored
                    // description and the returned result.
                    resultJson = ResultContant.createJSONObject(msgException.getErrorCode(), msgException.getErrorMsg());
                    setDescription(downLog, resultJson);
                    SaveServiceHelper.save(new DynamicObject[] {downLog});
                    logger.info("进销项下载失败:{},{}", taskNo, resultJson);
                    return resultJson;
                } catch (Exception exception) {
                    // Any other exception stores its message on the row but returns a generic
                    // failure, and the stack trace is logged with the task number.
                    setDescription(downLog, exception.getMessage());
                    SaveServiceHelper.save(new DynamicObject[] {downLog});
                    logger.error("进销项下载失败,rwh:" + taskNo, exception);
                    return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "进销项下载失败");
                }
            }
        } finally {
            // Every return inside the loop passes through here, so the lock is released whichever
            // branch ends the download.
            customLock.close();
        }
    }

    /**
     * 下载发票详细信息
     *
     * @param bodyParam 请求参数
     * @param orgId 组织ID
     * @return 下载结果
     */
    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        // A new HolytaxDeductService is built for each call with the org id, and the request map
        // is sent to downFullInvoice unchanged.
        DeductService holytaxDeductService = new HolytaxDeductService(orgId);
        // 发送请求下载
        return holytaxDeductService.downFullInvoice(bodyParam);
    }

}
