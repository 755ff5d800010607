package kd.imc.rim.common.invoice.download.impl;

/**
 * 航信（dkType 3）表头下载：渠道没有自己的服务，DeductServiceFactory 给它的是发票云抵扣通道（HolytaxDeductService），
 * 故同 dkType 2 的表头下载，只是下载开关按 dkType 3
 */
public class AisinoHeaderInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {

    @Override
    public boolean checkOffFlag() {
        return checkOffFlag("3");
    }
}
