/*
 * Reuses the whole dkType 2 tax-period flow, switching only the channel code.
 */
package kd.imc.rim.common.invoice.download.impl;

/**
 * 数电税局（dkType 4）按属期下载：同 dkType 2，发票从数电税局渠道查询（已勾选发票与已勾选海关缴款书）
 */
public class NewEtaxTaxperiodInvoiceDownServiceImpl extends TaxperiodInvoiceDownServiceImpl {

    @Override
    protected String getDkType() {
        return "4";
    }
}
