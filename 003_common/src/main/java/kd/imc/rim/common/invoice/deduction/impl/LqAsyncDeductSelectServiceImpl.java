/*
 * Reads the organization from the log, asks the channel for the whole batch's result with the
 * inherited query parameters, and passes the reply unchanged to updateSelectResult.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 乐企异步勾选结果查询：按勾选日志的批次号（乐企批次流水号）查询整批发票的勾选处理结果，更新日志与发票
 */
public class LqAsyncDeductSelectServiceImpl extends AsyncDeductSelectService {

    @Override
    public void querySelectResult(DynamicObject selectLog) {
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        JSONObject result = new LqDeductService(orgId).gxInvoicesQuery(getQueryParam(selectLog));
        updateSelectResult(selectLog, result);
    }
}
