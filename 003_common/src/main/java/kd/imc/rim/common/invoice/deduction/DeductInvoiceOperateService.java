package kd.imc.rim.common.invoice.deduction;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票池（rim_invoice）的抵扣状态。本地发票的勾选字段：buyer_tax_no 购方税号，invoice_code、invoice_no，
 * invoice_type（发票类型id），authenticate_flag 认证标志（0 未勾选，1 已勾选，2 已确认签名），
 * deduction_purpose 抵扣用途（1 抵扣，2 不抵扣，3 退税），tax_period 勾选所属期（所属月第一天），select_time 勾选时间，
 * select_result 勾选结果，select_batch_no 勾选批次号。
 */
public class DeductInvoiceOperateService {

    public static final String INVOICE_ENTITY = "rim_invoice";

    /**
     * 把税号在该所属期、认证标志为 currentFlags 之一的发票改为 newFlag（确认签名后为 2，撤销统计后为 1）
     *
     * @param newFlag      新认证标志
     * @param taxNo        税号
     * @param taxPeriod    所属期，为空时不按所属期过滤
     * @param currentFlags 需要修改的当前认证标志
     * @return 修改的发票数量
     */
    public int updateAuthenticateFlag(String newFlag, String taxNo, Date taxPeriod, String[] currentFlags) {
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("authenticate_flag", "in", currentFlags);
        if (taxPeriod != null) {
            filter.and("tax_period", "=", taxPeriod);
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load(INVOICE_ENTITY, "id,authenticate_flag", filter.toArray());
        for (DynamicObject invoice : invoices) {
            invoice.set("authenticate_flag", newFlag);
        }
        SaveServiceHelper.save(invoices);
        return invoices.length;
    }
}
