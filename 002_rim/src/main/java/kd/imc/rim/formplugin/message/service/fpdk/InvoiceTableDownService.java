/*
 * Handles an invoice header download request by passing it to DownInvoiceServiceImpl and then
 * writing a download log record for it. The delegate's result data decides the mode. A JSON object
 * is an asynchronous task, so its task and batch numbers are kept. A JSON array is a synchronous
 * result, so it is wrapped with a new task number and a count, and that wrapper replaces the
 * result data. The log record then takes its date range from searchOpt and the full request text.
 * It is saved as pending, saved as empty, or passed to the header writer together with the
 * invoices.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.message.constant.OpenApiInterfaceCodeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.impl.DownInvoiceServiceImpl;

/**
 * 发票表头下载服务
 *  1) 同步触发时，返回表头数据
 *  2) 异步触发时，返回任务标识
 */
public class InvoiceTableDownService extends AbstractFpdkService {

    /**
     * Stores the given type in the type field inherited from AbstractFpdkService.
     */
    public InvoiceTableDownService(String type) {
        super.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        String taxNo = reqJson.getString("taxNo");
        String asyncFlag = reqJson.getString("asyncFlag");
        checkValue(asyncFlag, "asyncFlag");
        //根据税号获取抵扣类型
        String dkType = DeductionConstant.getDkType(taxNo);
        // reqJson itself is changed here, so the delegate's parameter check and download see
        // dkType, and so does the json_tag text saved on the log later.
        reqJson.put("dkType", dkType);

        DownInvoiceServiceImpl service = new DownInvoiceServiceImpl();
        service.checkDownParam(reqJson);
        RequestVo requestVo = new RequestVo();
        requestVo.setInterfaceCode(OpenApiInterfaceCodeEnum.DOWN_INVOICE.getCode());
        requestVo.setData(reqJson.toJSONString());
        ApiResult apiResult = service.doBusiness(requestVo);
        // A failed delegate result is returned unchanged, so no download log is written for it.
        if (!apiResult.getSuccess()) {
            return apiResult;
        }
        Object jsonStr = apiResult.getData();
        // These defaults stay in place when the data is blank or parses to neither an object nor
        // an array: empty task and batch numbers, a count of 0 and null invoices.
        String taskNo = "";
        String batchNo = "";
        int totalNum = 0;
        JSONArray invoices = null;

        if (StringUtils.isNotBlank(jsonStr)) {
            Object object = JSON.parse(jsonStr.toString());
            if (object instanceof JSONObject) {
                //异步
                JSONObject taskInfo = (JSONObject) object;
                taskNo = taskInfo.getString("taskNo");
                batchNo = taskInfo.getString("batchNo");
            } else if (object instanceof JSONArray) {
                //同步
                taskNo = UUID.randomUUID();
                batchNo = UUID.getBatchNoByTaxNo(taxNo);
                invoices = (JSONArray) object;
                // For a synchronous result the data becomes an object of taskNo, invoicesData and
                // totalElement; for example, an array of 3 invoices gives totalElement 3.
                JSONObject data = new JSONObject();
                data.put("taskNo", taskNo);
                data.put("invoicesData", invoices);
                totalNum = CollectionUtils.isEmpty(invoices) ? 0 : invoices.size();
                data.put("totalElement", totalNum);
                apiResult.setData(data);
            }
        }
        HeaderInvoiceDownServiceImpl impl = new HeaderInvoiceDownServiceImpl();
        JSONObject searchOpt = reqJson.getJSONObject("searchOpt");
        // A missing or empty searchOpt stops the request with a parameter error before any log
        // record is built.
        if (ObjectUtils.isEmpty(searchOpt)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "查询参数不能为空");
        }
        String invoiceType = searchOpt.getString("invoiceType");
        // The invoiceType from searchOpt is mapped through InputInvoiceTypeEnum and stored on the
        // log with the task, batch, orgId, tax number and count.
        DynamicObject downLogObj = impl.getDownLogDynamicObject(taskNo, batchNo, reqJson.getLong("orgId"), taxNo, totalNum, "1", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType));
        String taxPeriodStr = searchOpt.getString("taxPeriod");
        Date startTime = null;
        Date endTime = null;
        // A taxPeriod takes precedence: the yyyyMM text is parsed, and the end comes from
        // getLastDateOfMonth. Otherwise startTime and endTime are read from searchOpt and may be
        // null.
        if (StringUtils.isNotEmpty(taxPeriodStr)) {
            startTime = DateUtils.stringToDate(taxPeriodStr, "yyyyMM");
            endTime = DateUtils.getLastDateOfMonth(startTime);
        } else {
            startTime = searchOpt.getDate("startTime");
            endTime = searchOpt.getDate("endTime");
        }
        downLogObj.set("invoice_startdate", startTime);
        downLogObj.set("invoice_enddate", endTime);
        downLogObj.set("json_tag", reqJson.toJSONString());
        //异步将记录下载任务，不做处理
        if ("1".equals(asyncFlag)) {
            downLogObj.set("gov_status", "6");
            SaveServiceHelper.save(new DynamicObject[]{downLogObj});
        } else if (CollectionUtils.isEmpty(invoices)) {
            downLogObj.set("gov_status", "9");
            downLogObj.set("success_num", 0);
            SaveServiceHelper.save(new DynamicObject[]{downLogObj});
        } else {
            //同步下载的表头数据按账户写入
            impl.insertHeaderSyncAccount(downLogObj, null, invoices);
        }
        return apiResult;
    }


}
