/*
 * Mutable holder for invoice fields that OfdAnalysisUtil fills from an OFD page. All values,
 * amounts included, are kept as strings, and the setters do no parsing or validation. Field names
 * match the keys OfdReadUtil writes into its all-electric invoice map, so the same names describe
 * both results. OfdAnalysisUtil leaves a field null when its label or value is missing.
 */
package kd.imc.aws.ofd.util.analysis;

/**
 * ofd发票信息
 */
public class OfdInvoiceDto {

    /** 发票代码 */
    private String invoiceCode;

    /** 发票号码 */
    private String invoiceNo;

    /** 开票日期 */
    private String invoiceDate;

    /** 合计金额(不含税) */
    private String invoiceAmount;

    /** 价税合计 */
    private String totalAmount;

    /** 合计税额 */
    private String totalTaxAmount;

    /** 校验码 */
    private String checkCode;

    /** 销售方名称 */
    private String salerName;

    /** 销售方纳税人识别号 */
    private String salerTaxNo;

    /** 购买方名称 */
    private String buyerName;

    /** 购买方纳税人识别号 */
    private String buyerTaxNo;

    /** 发票类型，全电票为26 */
    private String invoiceType;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * When set by OfdAnalysisUtil, this is the first value right of 合计, reduced to digits, dot and
     * minus, e.g. 1234.50.
     */
    public String getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(String invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(String totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    /**
     * Set by OfdAnalysisUtil from the second 名称 occurrence in top-to-bottom order. It is null when
     * the page shows only one.
     */
    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    /**
     * OfdAnalysisUtil does not call the setter, so this stays null there unless a caller sets it.
     * OfdReadUtil writes 26 under the same key.
     */
    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }
}
