/*
 * Resolves an asynchronous confirm-statistics-table task from its select log. checkOperateType
 * rejects any task whose operate type is not "8". getResult builds a request from the log's tax
 * number and batch number and sends it to the tax number's channel. It then hands the reply to the
 * inherited handlers with "2".
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 确认统计表（8）的异步结果：乐企渠道按批次号查询处理结果；其他渠道的异步请求当时未调用税局，此时以日志中的密码再确认。
 * 确认成功后，当期已勾选发票的认证标志为 2。
 */
public class AsyncStatisticConfirmQueryServiceImpl extends AsyncDeductQueryService {

    @Override
    public void checkOperateType(String operateType) {
        if (!"8".equals(operateType)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "该任务不是确认统计表任务");
        }
    }

    @Override
    public JSONObject getResult(DynamicObject selectLog) {
        String taxNo = selectLog.getString("tax_no");
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, selectLog.getLong("org.id"));
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("batchNo", selectLog.getString("batch_no"));
        // For dkType "5", only the confirmation result is queried, and handleAsyncRequest takes
        // it. Every other type sends confirmStatisticTable again with the password stored on the
        // log, and handleNotAsyncRequest takes that reply.
        if ("5".equals(dkType)) {
            return handleAsyncRequest(selectLog, deductService.queryConfirmStatisticTable(param), "2");
        }
        param.put("password", selectLog.getString("password"));
        return handleNotAsyncRequest(selectLog, deductService.confirmStatisticTable(param), "2");
    }
}
