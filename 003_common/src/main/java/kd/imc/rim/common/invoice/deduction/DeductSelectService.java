package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

/**
 * 勾选结果的本地记录：发票池（rim_invoice）中发票的勾选状态与勾选日志（rim_select_log）。由
 * DeductServiceFactory.newInstanceForDeductSelect 按渠道类型创建。
 */
public interface DeductSelectService {

    /**
     * 按渠道返回的逐张结果更新发票的勾选状态与该批次的勾选日志
     *
     * @param reqObject  勾选请求 {taxNo, deductibleMode, billType, invoices[], taskNo, asyncFlag, taxPeriod}
     * @param resultData 渠道结果的 data {success[], fail[]}
     * @param batchNo    批次号
     * @param message    失败发票的说明，逐行追加
     * @param selectType 勾选类型（1 同步渠道，2 回调渠道）
     */
    void updateInvoiceStatus(JSONObject reqObject, JSONObject resultData, String batchNo, StringBuilder message, String selectType);

    /**
     * 整批发票以同一结果记录：勾选日志一条，发票记下批次号与结果码
     *
     * @param reqObject    勾选请求
     * @param errcode      结果码
     * @param description  说明，可为空
     * @param batchNo      批次号
     * @param selectType   勾选类型（1 同步渠道，2 回调渠道）
     * @param handleStatus 处理状态（2 失败，3 处理中）
     * @param flag         为 true 时整批发票按勾选成功更新认证标志
     */
    void insertSelectAccount(JSONObject reqObject, String errcode, String description, String batchNo, String selectType,
                             String handleStatus, boolean flag);
}
