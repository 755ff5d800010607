/*
 * Downloads incremental invoice headers for one tax number through BwService, then stores them as
 * sync account records under a single download log. invoiceDown hands a shared JSONArray and
 * request object to postFunction. postFunction calls the sync endpoint, appends each returned
 * invoice_list and sends a receipt with the returned task_no. It then calls itself again while a
 * page reports 1000 or more invoices. Back in invoiceDown, each raw entry is replaced in place by
 * its converted header form, and saveAccount writes them all and updates the log's count.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.BwDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BwService;
import kd.imc.rim.common.utils.UUID;

/**
 * 百旺 表头下载
 *
 */
public class BwHeaderInvoiceDownServiceImpl extends InvoiceDownService {

    private static Log LOGGER = LogFactory.getLog(BwHeaderInvoiceDownServiceImpl.class);

    @Override
    public JSONObject invoiceDown(DynamicObject dynamicObject, RequestContext requestContext, Long orgId, String taxNo) {
        LOGGER.info("开始下载增量发票{}", taxNo);
        Date beginDate = dynamicObject.getDate("begin");
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        // 创建百望工具类
        BwService bwService = BwService.newInstance();
        //下载批次
        String batchNo = getDownBatchNo();
        //JSONArray数组
        JSONArray invoiceArray = new JSONArray();
        // A locally generated task number for the log row, not the task_no that the remote service
        // returns.
        String taskNo = UUID.getBatchNoByTaxNo(taxNo);
        //处理发票
        JSONObject result = postFunction(bwService, invoiceArray, param);
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject jsonObject = invoiceArray.getJSONObject(i);
            //发票头信息转换
            JSONObject invoice = BwDeductService.convertInvoiceMainInfo(jsonObject);
            invoiceArray.set(i, invoice);
        }
        // With no invoices, no log row is created or saved at all.
        if (!CollectionUtils.isEmpty(invoiceArray)) {
            DynamicObject syncLog = getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo,
                    0, "1");
            saveAccount(syncLog, invoiceArray, beginDate);
        }
        return result;
    }

    /**
     * 调用下载接口并发送回执，数量达到1000时继续下载
     *
     * @param bwService
     * @param invoiceArray
     * @param param
     * @return
     */
    private JSONObject postFunction(BwService bwService, JSONArray invoiceArray, JSONObject param) {
        try {
            JSONObject result = bwService.postAppJson("InputInvoicedataSync", param.toJSONString());
            LOGGER.info("BwHeaderInvoiceDownServiceImpl INPUT_INVOICE_DATASYNC result :{}", result);
            if (result == null) {
                return ResultContant.createJSONObject("0206", "接口调用出错");
            }
            // A missing message object here throws inside the try and ends in the generic 0206
            // result.
            if (result.get("success") == null || !result.getBoolean("success")) {
                return ResultContant.createJSONObject(result.getJSONObject("message").getString("error_code"), result.getJSONObject("message").getString("error_message"));
            }
            JSONObject model = result.getJSONObject("model");
            //获取数据
            String taskNo = model.getString("task_no");
            int invoiceNum = model.getInteger("invoice_quantity");
            invoiceArray.addAll(model.getJSONArray("invoice_list"));
            // 发送回执
            param.put("task_no", taskNo);
            JSONObject feedback = bwService.postAppJson("InputInvoicedataSyncresult", param.toJSONString());
            LOGGER.info("BwHeaderInvoiceDownServiceImpl INPUT_INVOICE_DATASYNC_RESULT result :{}", feedback);
            //发票数量达到1000需要继续下载
            if (feedback != null && invoiceNum >= 1000) {
                return postFunction(bwService, invoiceArray, param);
            }
            return ResultContant.createSuccessJSONObject();
        } catch (Exception e) {
            LOGGER.info("BwDeductService post Exception:{}", e);
            if (e instanceof MsgException) {
                return ResultContant.createJSONObject(((MsgException) e).getErrorCode(), ((MsgException) e).getErrorMsg());
            }
            return ResultContant.createJSONObject("0206", "接口调用出错");
        }

    }


    private void saveAccount(DynamicObject syncLog, final JSONArray dataArray, Date beginDate) {
        int totalNum = syncLog.getInt("total_num");
        // Adds this download to whatever total_num the log already holds, and the log is then
        // saved with the new value.
        totalNum += dataArray.size();
        // 保存数据
        insertHeaderSyncAccount(syncLog, beginDate, dataArray);
        // 更新日志
        syncLog.set("total_num", totalNum);
        syncLog.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{syncLog});
    }
}
