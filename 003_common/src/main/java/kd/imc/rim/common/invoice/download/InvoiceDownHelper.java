/*
 * Routes one download-log record to a download service chosen by its inout code, and handles two
 * follow-up steps over the rim_down_account intermediate table. updateSuccessStatus recounts a
 * log's successful account rows and sets its completion flag. dealInvoice turns a batch's
 * unprocessed rows into ids from rim_down_input and passes them to an input or output deal
 * service. The log, the account rows and the invoice lookup are tied together only by batch_no and
 * serial_no. All methods are static, and the class holds no state beyond the logger.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;
import kd.imc.rim.common.invoice.download.impl.InvoiceTableDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.OutputInvoiceDealService;

public class InvoiceDownHelper {
    private static Log LOGGER = LogFactory.getLog(InvoiceDownHelper.class);
    
    public static JSONObject downInvoice(DynamicObject logObject, InvoiceDownService downService, RequestContext rc) {
        // Both values are rejected even though downService is only used in the final fallback
        // branch, so a null service also blocks the incremental, init, table and file paths.
        if (logObject == null || downService == null) {
            return ResultContant.createJSONObject("0203", "数据为空");
        }
        String inout = logObject.getString("inout");
        JSONObject result = null;
        // Codes "4" and "5" go to the incremental task. Only this branch catches exceptions,
        // turning them into a 0203 result and logging the batch_no. Exceptions in every other
        // branch reach the caller.
        if ("4".equals(inout) || "5".equals(inout)) {
            //增量下载
            LqIncrementDownResultDealTask dealTask = new LqIncrementDownResultDealTask();
            try {
                result = dealTask.invoiceDown(logObject, rc);
            } catch (Exception e) {
                result = ResultContant.createJSONObject("0203", "增量下载失败:" + e.getMessage());
                LOGGER.error("下载增量发票失败:" + logObject.get("batch_no"), e);
            }
        } else if ("6".equals(inout)) {
            String taxNo = logObject.getString("tax_no");
            // The init service is looked up per tax number, and the factory returns one only for
            // deduction type "5", so other tax numbers get the 0203 result below.
            InvoiceDownService downServiceInit = InvoiceDownServiceFactory.newInstanceForDown(InvoiceDownloadConstant.DOWN_TYPE_INPUT_INIT, taxNo);
            if (downServiceInit == null) {
                return ResultContant.createJSONObject("0203", String.format("税号[%s]不支持初始化下载", taxNo));
            }
            result = downServiceInit.invoiceDown(logObject, rc);
        } else if("3".equals(inout)) {
            InvoiceDownService downTable = new InvoiceTableDownServiceImpl();
            result = downTable.invoiceDown(logObject, rc);
        }else if("7".equals(inout)||"8".equals(inout)) {
            String taxNo = logObject.getString("tax_no");
            // The factory returns a file-download service only for deduction type "4".
            InvoiceDownService downFileService = InvoiceDownServiceFactory.newInstanceForDown(InvoiceDownloadConstant.DOWN_TYPE_INVOICE_FILE_DOWN,taxNo);
            if (downFileService == null) {
                return ResultContant.createJSONObject("0203", String.format("税号[%s]不支持文件下载", taxNo));
            }
            result = downFileService.invoiceDown(logObject, rc);
        } else {
            // Any other inout value, including null or "1" and "2", uses the service the caller
            // passed in.
            result = downService.invoiceDown(logObject, rc);
        }

        return result;
    }
    
    /**
     * 修改下载日志为完成状态
     * @param downLogs
     */
    public static void updateSuccessStatus(DynamicObject[] downLogs) {
        if (ObjectUtils.isEmpty(downLogs)) {
            return;
        }
        List<String> list = Arrays.asList(InvoiceDownloadConstant.UPDATE_STATUS);
        for (DynamicObject log : downLogs) {
            // Only logs whose gov_status is in UPDATE_STATUS are recounted. Other logs are neither
            // changed nor saved.
            if (list.contains(log.getString("gov_status"))) {
                int successNum = 0;
                String batchNo = log.getString("batch_no");
                QFilter qFilterNo = new QFilter("batch_no", "=", batchNo);
                DynamicObject[] accounts = BusinessDataServiceHelper.load("rim_down_account", "batch_no,status", new QFilter[] {qFilterNo});
                for (DynamicObject dynamicObject : accounts) {
                    String status = dynamicObject.getString("status");
                    // Rows with status "1" or "3" count as successful. For example, statuses 1, 3
                    // and 2 give successNum 2 of 3, so gov_status keeps its old value.
                    if ("1".equals(status) || "3".equals(status)) {
                        successNum++;
                    }
                }
                log.set("success_num", successNum);
                log.set("modifytime", new Date());
                // If the batch has no account rows, 0 equals 0 and the log is still marked "1".
                if (successNum == accounts.length) {
                    log.set("gov_status", "1");
                }
                // Each qualifying log is saved on its own, one save call per log.
                SaveServiceHelper.save(new DynamicObject[] {log});
            }
        }
    }
    
    /**
     * 处理发票数据
     * @param batchNos
     */
    public static void dealInvoice(Set<String> batchNos) {
        if (CollectionUtils.isEmpty(batchNos)) {
            return;
        }
        for (String batchNo : batchNos) {
            // 首先查询中间表发票数据
            QFilter filter = new QFilter("batch_no", "=", batchNo);
            DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_down_account",
                    "id,status,serial_no,data_type_tb", new QFilter[] {filter});
            if (CollectionUtils.isEmpty(accountCollection)) {
                continue;
            }
            // 去除已经处理的
            accountCollection.removeIf(s -> "1".equals(s.getString("status")));
            if (CollectionUtils.isEmpty(accountCollection)) {
                continue;
            }
            // 数据类型
            String dataType = accountCollection.get(0).getString("data_type_tb");
            List<Object> serialNoList = accountCollection.stream().map(s -> s.get("serial_no")).collect(Collectors.toList());
            // 根据数据类型查询发票表
            QFilter serialNoFilter = new QFilter("serial_no", "in", serialNoList);
            // Invoice rows must match both a serial number from the batch and inout equal to that
            // data type. For example, dataType "7" only finds rim_down_input rows with inout "7".
            QFilter infilter = new QFilter("inout", "=", dataType);
            DynamicObjectCollection inputCollection = QueryServiceHelper.query("rim_down_input",
                    "id", new QFilter[] {serialNoFilter, infilter});
            if(CollectionUtils.isEmpty(inputCollection)) {
                continue;
            }
            // 调用处理
            List<Object> idList = inputCollection.stream().map(s -> s.get("id")).collect(Collectors.toList());
            InvoiceDealService dealService = null;
            // Types "1" and "7" use the input deal service. Every other value, including null,
            // uses the output one.
            if("1".equals(dataType)||"7".equals(dataType)) {
                dealService = new InputInvoiceDealService(RequestContext.get(),idList);
            }else {
                dealService = new OutputInvoiceDealService(RequestContext.get(),idList);
            }
            // The context comes from the calling thread, not from a parameter, and the same ids go
            // to both the constructor and deal.
            dealService.deal(RequestContext.get(),idList);
        }
    }
}
