package kd.imc.rim.common.invoice.download.impl;

/**
 * 税盘（dkType 1）进销项下载：渠道没有自己的服务，DeductServiceFactory 给 dkType 1 的是数电税局渠道，故同 dkType 4
 */
public class ShuipanNewInOutInvoiceDownServiceImpl extends NewEtaxInOutInvoiceDownServiceImpl {

    @Override
    protected String getDkType() {
        return "1";
    }
}
