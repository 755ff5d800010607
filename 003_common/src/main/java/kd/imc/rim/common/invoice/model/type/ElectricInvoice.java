/*
 * Extends the shared invoice bean with the fields of an electronic invoice: number, pre-tax
 * amount, buyer and seller identity, status, remark, sale-list markers, original and proxy seller
 * details, source, risk level and line items. Like the base class, it is a mutable holder whose
 * accessors store and return references unchanged. Several fields carry check and recognition key
 * lists, while the sale-list, source, risk, items and proxy fields carry none.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * No field here has the null-check marker, and there is no invoice code field. For this type, only
 * the inherited invoiceDate, invoiceType and totalAmount are marked for null checking.
 */
public class ElectricInvoice extends Invoice {

    /**
     * 电票号码
     */
    @CheckConvert(keys = {"invoiceNo","fphm"})
    private String invoiceNo;

    /**
     * 电票金额
     */
    @CheckConvert(keys = {"invoiceAmount","invoiceMoney","hjje"})
    @RecognitionConvert(keys = {"invoiceMoney","invoiceAmount","TotalAmWithoutTax"})
    private BigDecimal invoiceAmount;

    /**
     * 购买方名称
     */
    @CheckConvert(keys = {"gmfmc","buyerName"})
    @RecognitionConvert(keys = {"buyer","buyerName","BuyerName"})
    private String buyerName;

    /**
     * 购买方纳税人识别号
     */
    @CheckConvert(keys = {"gmfsbh","buyerTaxNo"})
    @RecognitionConvert(keys = {"buyer_tax_id","buyerTaxNo","BuyerIdNum"})
    private String buyerTaxNo;

    /**
     * 销售方名称
     */
    @CheckConvert(keys = {"xsfmc","salerName"})
    @RecognitionConvert(keys = {"seller","salerName","SellerName"})
    private String salerName;

    /**
     * 销售方纳税人识别号
     */
    @CheckConvert(keys = {"xsfnsrsbh","salerTaxNo"})
    @RecognitionConvert(keys = {"seller_tax_id","salerTaxNo","SellerIdNum"})
    private String salerTaxNo;

    /**
     * 票面状态
     */
    @CheckConvert(keys = {"invoiceState","invoiceStatus"})
    private String invoiceStatus;

    /**
     * 备注
     */
    @CheckConvert(keys = {"remark","bz"})
    private String remark;

    /**
     * 是否代开
     */
    private String proxyMark;

    /**
     * 销货清单是否需要填开
     */
    private String salelistComplete;

    /**
     * 销货清单汇总名称
     */
    private String salelistSum;

    //是否销货清单发票
    private String isSaleListInvoice;

    //真实销售方纳税人识别号
    private String originalSalerTaxNo;

    //真实销售方名称
    private String originalSalerName;

    //发票来源
    private String invoiceSource;

    //发票风险等级
    private String invoiceRiskLevel;

    //明细
    private JSONArray items;

    //代售方税号
    private String proxySalerTaxNo;

    //代售方名称
    private String proxySalerName;


    public String getInvoiceNo() {
        return invoiceNo;
    }

    /**
     * The base class has no invoice number field. This field is separate from the inherited
     * electronicNo, and nothing keeps the two in step.
     */
    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    /**
     * Stored independently of the inherited totalAmount and totalTaxAmount. No sum is checked, so
     * an amount of 100 and a tax of 13 against a total of 120 are all kept as given.
     */
    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * This field carries no key lists, while OrdinaryInvoice declares its own annotated proxyMark.
     * The two classes' fields are unrelated.
     */
    public String getProxyMark() {
        return proxyMark;
    }

    public void setProxyMark(String proxyMark) {
        this.proxyMark = proxyMark;
    }

    public JSONArray getItems() {
        return items;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    /**
     * A plain string with no check on allowed values. Its check key list names both "invoiceState"
     * and "invoiceStatus".
     */
    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * Keeps the caller's array reference, so changes the caller makes to it afterwards are visible
     * through getItems.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }

    public String getSalelistComplete() {
        return salelistComplete;
    }

    public void setSalelistComplete(String salelistComplete) {
        this.salelistComplete = salelistComplete;
    }

    public String getSalelistSum() {
        return salelistSum;
    }

    public void setSalelistSum(String salelistSum) {
        this.salelistSum = salelistSum;
    }

    public String getIsSaleListInvoice() {
        return isSaleListInvoice;
    }

    public void setIsSaleListInvoice(String isSaleListInvoice) {
        this.isSaleListInvoice = isSaleListInvoice;
    }

    public String getOriginalSalerTaxNo() {
        return originalSalerTaxNo;
    }

    /**
     * Kept apart from salerTaxNo and proxySalerTaxNo. The three seller tax numbers are each set on
     * their own, and no accessor copies one into another.
     */
    public void setOriginalSalerTaxNo(String originalSalerTaxNo) {
        this.originalSalerTaxNo = originalSalerTaxNo;
    }

    public String getOriginalSalerName() {
        return originalSalerName;
    }

    public void setOriginalSalerName(String originalSalerName) {
        this.originalSalerName = originalSalerName;
    }

    public String getInvoiceSource() {
        return invoiceSource;
    }

    public void setInvoiceSource(String invoiceSource) {
        this.invoiceSource = invoiceSource;
    }

    public String getInvoiceRiskLevel() {
        return invoiceRiskLevel;
    }

    public void setInvoiceRiskLevel(String invoiceRiskLevel) {
        this.invoiceRiskLevel = invoiceRiskLevel;
    }

    public String getProxySalerTaxNo() {
        return proxySalerTaxNo;
    }

    public void setProxySalerTaxNo(String proxySalerTaxNo) {
        this.proxySalerTaxNo = proxySalerTaxNo;
    }

    public String getProxySalerName() {
        return proxySalerName;
    }

    public void setProxySalerName(String proxySalerName) {
        this.proxySalerName = proxySalerName;
    }
}
