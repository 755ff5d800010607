/*
 * Holds the seven inputs of one invoice verification request as plain mutable fields, with no
 * validation or defaults, so any field that is never set stays null.
 */
package kd.imc.rim.common.invoice.checknew.model;

import java.math.BigDecimal;

/**
 * 发票查验请求：发票代码、号码、开票日期（yyyy-MM-dd）、不含税金额、价税合计、校验码、发票类型（InputInvoiceTypeEnum 编码）。
 * 由 ConvertFieldUtil.getInvoiceCheckPart 生成，交给 SimplyCheckService.checkInvoice。
 */
public class CheckParam {

    private String invoiceCode;

    private String invoiceNo;

    private String invoiceDate;

    /**
     * Kept as BigDecimal so the amount keeps its exact decimal scale, with no floating-point
     * rounding.
     */
    private BigDecimal invoiceAmount;

    private BigDecimal totalAmount;

    private String checkCode;

    /**
     * A boxed Long, so an unset type reads as null rather than 0.
     */
    private Long invoiceType;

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

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }
}
