/*
 * Holds the face data of one invoice: header codes, parties, totals, remark, drawer, detail lines
 * and special-business rows. Code fields are kept as raw strings and turned into enums by the
 * getXByValue lookups, which return null for codes they do not know. Totals are BigDecimal, while
 * item amounts are strings. It has only getters and setters, and lists are stored as given.
 */
package kd.imc.rim.file.service.einvoicepdf.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 全电发票（数电票）票面数据，生成PDF时序列化为JSON：属性名与模板CONTENT中的键同名者照印。
 */
public class FullDigitalEInvoice {

    // 票种代码，见InvoiceTypeEnum
    private String invoiceType;
    // 特定业务代码，见SpecialTypeEnum
    private String specialType;
    // 发票号码（20位）
    private String invoiceNo;
    // 开票日期
    private Date issueTime;
    /**
     * Names and tax numbers are plain strings with no format check here.
     */
    private String buyerName;
    private String buyerTaxNo;
    private String salerName;
    // 销方税号，监制章的地区取自它
    private String salerTaxNo;
    // 合计金额（不含税）
    private BigDecimal invoiceAmount;
    // 合计税额
    private BigDecimal totalTaxAmount;
    // 价税合计
    private BigDecimal totalAmount;
    // 差额征税类型，见DifferenceTaxTypeEnum
    private String differenceTaxType;
    /**
     * Stored as entered; nothing in this class strips line breaks.
     */
    private String remark;
    // 开票人
    private String drawer;
    // 底账数据
    private boolean input;
    // 明细
    private List<FullDigitalEInvoiceItem> itemList;
    // 特定业务信息，键为模板中该业务子节点下的位置名：运输每项一行（键见FullDigitalEInvoiceConstant的*_TRANSPORT_FIELD），建筑服务、不动产一项
    private List<Map<String, String>> specialList;

    public String getInvoiceType() {
        return invoiceType;
    }

    /**
     * Only "81" and "82" resolve through InvoiceTypeEnum; any other code, null included, resolves
     * to null there.
     */
    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSpecialType() {
        return specialType;
    }

    /**
     * Codes "03" to "06" and "09" resolve through SpecialTypeEnum; "07", "08" and unknown codes
     * give null.
     */
    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Date getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(Date issueTime) {
        this.issueTime = issueTime;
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

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    /**
     * Nothing here checks that invoiceAmount plus totalTaxAmount equals totalAmount; each is
     * stored as given.
     */
    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getDifferenceTaxType() {
        return differenceTaxType;
    }

    /**
     * Only "01" and "02" resolve through DifferenceTaxTypeEnum; any other value resolves to null.
     */
    public void setDifferenceTaxType(String differenceTaxType) {
        this.differenceTaxType = differenceTaxType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    /**
     * A primitive boolean, so it is false when never set.
     */
    public boolean isInput() {
        return input;
    }

    public void setInput(boolean input) {
        this.input = input;
    }

    public List<FullDigitalEInvoiceItem> getItemList() {
        return itemList;
    }

    /**
     * The list reference is kept, not copied.
     */
    public void setItemList(List<FullDigitalEInvoiceItem> itemList) {
        this.itemList = itemList;
    }

    public List<Map<String, String>> getSpecialList() {
        return specialList;
    }

    /**
     * The list and its maps are kept by reference.
     */
    public void setSpecialList(List<Map<String, String>> specialList) {
        this.specialList = specialList;
    }
}
