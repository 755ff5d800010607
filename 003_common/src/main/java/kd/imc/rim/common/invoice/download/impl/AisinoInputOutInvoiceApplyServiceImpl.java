package kd.imc.rim.common.invoice.download.impl;

/**
 * 航信（dkType 3）进销项下载申请：DeductServiceFactory 给 dkType 3 的是发票云抵扣通道（HolytaxDeductService），故同 dkType 2
 */
public class AisinoInputOutInvoiceApplyServiceImpl extends HolytaxInputOutInvoiceApplyServiceImpl {
}
