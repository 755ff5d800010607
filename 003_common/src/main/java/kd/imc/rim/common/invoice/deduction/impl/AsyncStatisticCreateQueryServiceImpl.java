/*
 * Rejects any task that is not a statistic-table create ("7") or cancel ("-7") task. getResult
 * then finds the channel type from the log's tax number and builds a channel service for the log's
 * organization. Channel "5" is queried by batch number, and its reply goes to the inherited async
 * handler. For every other channel a get, create or cancel call is made now, and its reply goes to
 * the inherited non-async handler. Both handlers receive "1" as their third argument.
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
 * 生成（7）/撤销（-7）统计表的异步结果：乐企渠道按批次号查询处理结果；百望渠道当时已同步处理，取统计表；其他渠道的异步请求当时未调用税局，此时再调用生成或撤销。
 * 撤销或生成成功后，当期已勾选发票的认证标志为 1。
 */
public class AsyncStatisticCreateQueryServiceImpl extends AsyncDeductQueryService {

    @Override
    public void checkOperateType(String operateType) {
        // Any other value, including null, ends with a parameter error.
        if (!"7".equals(operateType) && !"-7".equals(operateType)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "该任务不是生成或撤销统计表任务");
        }
    }

    @Override
    public JSONObject getResult(DynamicObject selectLog) {
        String taxNo = selectLog.getString("tax_no");
        boolean create = "7".equals(selectLog.getString("operate_type"));
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, selectLog.getLong("org.id"));
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("batchNo", selectLog.getString("batch_no"));
        if ("5".equals(dkType)) {
            // tjbz carries the direction: a create log sends "1" and a cancel log ("-7") sends
            // "2".
            param.put("tjbz", create ? "1" : "2");
            return handleAsyncRequest(selectLog, deductService.queryStatisticTable(param), "1");
        }
        // 百望当时已同步生成或撤销，此时只取统计表
        JSONObject result = "6".equals(dkType) ? deductService.getStatisticTable(param)
                : create ? deductService.createStatisticTable(param) : deductService.cancelStatisticTable(param);
        return handleNotAsyncRequest(selectLog, result, "1");
    }
}
