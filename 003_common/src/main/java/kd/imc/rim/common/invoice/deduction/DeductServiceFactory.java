package kd.imc.rim.common.invoice.deduction;

import kd.imc.rim.common.invoice.deduction.impl.BwAsyncDeductSelectServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.BwDeductService;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxDeductService;
import kd.imc.rim.common.invoice.deduction.impl.InvoiceDeductSelectServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.LqAsyncDeductSelectServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxAsyncDeductSelectServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

/**
 * Chooses the deduction channel from the type that DeductionConstant.getDkType gives for the tax number:
 * "2" Holytax, "4" the new e-tax channel ("1" likewise), "5" Lq, "6" Bw; any other type, null too, Holytax.
 */
public class DeductServiceFactory {

    /**
     * 抵扣渠道实例
     *
     * @param dkType 抵扣渠道类型
     * @param orgId  组织
     * @return 渠道服务，不为空
     */
    public static DeductService newInstanceForDeduct(String dkType, Long orgId) {
        if ("1".equals(dkType) || "4".equals(dkType)) {
            return new NewEtaxDeductService(orgId);
        } else if ("5".equals(dkType)) {
            return new LqDeductService(orgId);
        } else if ("6".equals(dkType)) {
            return new BwDeductService(orgId);
        }
        return new HolytaxDeductService(orgId);
    }

    /**
     * 勾选结果的本地记录，各渠道相同
     *
     * @param dkType 抵扣渠道类型
     * @return 勾选结果记录服务
     */
    public static DeductSelectService newInstanceForDeductSelect(String dkType) {
        return new InvoiceDeductSelectServiceImpl();
    }

    /**
     * 异步勾选结果查询：乐企（5）、百望（6）、数电税局（1、4，异步请求时再勾选）；其他渠道没有异步勾选结果，为 null
     *
     * @param dkType 抵扣渠道类型
     * @return 结果查询服务或 null
     */
    public static AsyncDeductSelectService newInstanceForAsyncDeductSelect(String dkType) {
        if ("5".equals(dkType)) {
            return new LqAsyncDeductSelectServiceImpl();
        } else if ("6".equals(dkType)) {
            return new BwAsyncDeductSelectServiceImpl();
        } else if ("1".equals(dkType) || "4".equals(dkType)) {
            return new NewEtaxAsyncDeductSelectServiceImpl();
        }
        return null;
    }
}
