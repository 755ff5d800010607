/*
 * Records an in/out download task locally without calling any channel and reports success to
 * dealResult.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.UUID;

/**
 * 数电税局（dkType 4，dkType 1 同）进销项下载申请：税局的全量发票按开票日期范围直接分页查询，没有申请接口，故申请只在本地记下
 * 下载任务（任务号由税号生成，日志为申请中），之后由 NewEtaxInOutInvoiceDownServiceImpl 按日志的开票日期范围下载
 */
public class NewEtaxInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

    @Override
    public void applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType,
                                         String dataType, Long orgId, String taxNo, Date begin, Date end) {
        JSONObject data = new JSONObject();
        // The task number is derived from the tax number and a request id is generated. Both go
        // into the success result that dealResult receives.
        data.put("rwh", UUID.getBatchNoByTaxNo(taxNo));
        data.put("requuid", UUID.getReqid());
        dealResult(ResultContant.createSuccessJSONObject(data), initDynamicObject, logId, orgId, taxNo, invoiceType);
    }
}
