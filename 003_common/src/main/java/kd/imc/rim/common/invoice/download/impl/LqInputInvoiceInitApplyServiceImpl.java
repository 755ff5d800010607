/*
 * Changes only the api_type that the inherited Lq apply request sends.
 */
package kd.imc.rim.common.invoice.download.impl;

/**
 * 乐企（dkType 5）进项发票初始化下载申请（api_type SQJXFPCSHXZ，开票日期范围内的全部进项发票），其余同乐企进销项申请
 */
public class LqInputInvoiceInitApplyServiceImpl extends LqInputOutInvoiceApplyServiceImpl {

    @Override
    protected String getApiType() {
        return "SQJXFPCSHXZ";
    }
}
