/*
 * Holds the fields shared by the invoice types as a mutable bean, which the type-specific
 * subclasses extend with their own fields. Each accessor is a plain field read or write: it stores
 * and returns the reference as given, with no conversion, validation or copying. Some fields carry
 * a null-check marker or lists of key names through three annotations, and any code that inspects
 * the class can read them; the accessors here ignore them. The accessors are public and non-final,
 * so a subclass can override one pair and route it to its own field instead.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * There is no explicit constructor, so a new instance starts with every field null until a setter
 * is called. The key lists differ from field to field: totalAmount, for example, lists "carPrice"
 * in its check keys but not in its recognition keys.
 */
public class Invoice {

    /**
     * 系统唯一序列号，Object id序列号
     */
    private String serialNo;

    //来源的AWS的序列号
    private String awsSerialNo;

    /**
     * 开票日期
     */
    @NullValidate
    @CheckConvert(keys = {"invoiceDate","kprq"})
    @RecognitionConvert(keys = {"date","invoiceDate","DateOfIssue","date_of_issue","RequestTime"})
    private Date invoiceDate;

    /**
     * 发票类型
     */
    @NullValidate
    private Long invoiceType;

    /**
     * 开票人
     */
    private String creator;

    /**
     * 审核人
     */
    private String auditor;

    /**
     * 价税合计
     */
    @NullValidate
    @CheckConvert(keys = {"totalAmount","carPrice","jshj"})
    @RecognitionConvert(keys = {"total","totalAmount","TotalAmount","TotalTax-includedAmount"})
    private BigDecimal totalAmount;

    /**
     * 合计税额
     */
    @CheckConvert(keys = {"taxAmount","totalTaxAmount","se","hjse"})
    @RecognitionConvert(keys = {"tax","totalTaxAmount","TaxAmount","taxAmount","TotalTaxAm"})
    private BigDecimal totalTaxAmount;

    /**
     * 组织id
     */
    private Long orgId;

    /**
     * 纳税主体
     */
    private Long taxOrgId;

    /**
     * 发票来源
     */
    private String resource;

    /**
     * 费用状态
     */
    private String expenseStatus;

    /**
     * 发票原始状态
     */
    private String originalState;

    /**
     * 有效税额
     */
    @CheckConvert(keys = {"yxse","effectiveTaxAmount"})
    private BigDecimal effectiveTaxAmount;

    /**
     * 图片旋转角度
     */
    @RecognitionConvert(keys = {"orientation","rotationAngle"})
    private BigDecimal rotationAngle;

    /**
     * 发票是否地区标记
     */
    private String region;

    /**
     * 识别发票图片像素
     */
    private String pixel;

    /**
     * 查验本地存储地址
     */
    private String localUrl;

    /**
     * 发票截图地址
     */
    private String snapshotUrl;

    /**
     * 发票下载地址
     */
    private String downloadUrl;

    /**
     * 印章图片
     */
    @RecognitionConvert(keys = {"companySeal","company_seal"})
    private String companySeal;

    /**
     * 条形码
     */
    private JSONArray barcode;

    /**
     * 二维码
     */
    private JSONArray qrcode;

    /**
     * 机器连续号
     */
    private String continuousNo;

    /**
     * 电子发票号码
     */
    @RecognitionConvert(keys = {"electronicNo","electronic_number","etaxInvoiceNo"})
    private String electronicNo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getAwsSerialNo() {
        return awsSerialNo;
    }

    public void setAwsSerialNo(String awsSerialNo) {
        this.awsSerialNo = awsSerialNo;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * Stores the caller's Date object itself, so later changes to that object show up here. Null
     * is accepted; the field's null-check marker is not enforced in this setter.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    /**
     * A Long, so null can be stored. Among the marked fields, only this one carries the null-check
     * marker without any check or recognition key list.
     */
    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getAuditor() {
        return auditor;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * Keeps the BigDecimal exactly as passed, with no rounding or scale change. So 100.0 and
     * 100.00 stay distinct, and BigDecimal.equals on the stored values would report them as
     * different.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    /**
     * Nothing ties this to totalAmount or effectiveTaxAmount; each amount is set on its own. A tax
     * of 13 with a total of 10 is stored without any check.
     */
    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaxOrgId() {
        return taxOrgId;
    }

    public void setTaxOrgId(Long taxOrgId) {
        this.taxOrgId = taxOrgId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getExpenseStatus() {
        return expenseStatus;
    }

    public void setExpenseStatus(String expenseStatus) {
        this.expenseStatus = expenseStatus;
    }

    public String getOriginalState() {
        return originalState;
    }

    public void setOriginalState(String originalState) {
        this.originalState = originalState;
    }

    public BigDecimal getEffectiveTaxAmount() {
        return effectiveTaxAmount;
    }

    public void setEffectiveTaxAmount(BigDecimal effectiveTaxAmount) {
        this.effectiveTaxAmount = effectiveTaxAmount;
    }

    public BigDecimal getRotationAngle() {
        return rotationAngle;
    }

    /**
     * No range check is made, so values such as 450 or -90 are kept as given rather than brought
     * into 0 to 360.
     */
    public void setRotationAngle(BigDecimal rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPixel() {
        return pixel;
    }

    public void setPixel(String pixel) {
        this.pixel = pixel;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getCompanySeal() {
        return companySeal;
    }

    public void setCompanySeal(String companySeal) {
        this.companySeal = companySeal;
    }

    /**
     * Returns the stored JSONArray itself, so adding to the result changes this invoice's barcode
     * list. The qrcode accessors behave the same way.
     */
    public JSONArray getBarcode() {
        return barcode;
    }

    public void setBarcode(JSONArray barcode) {
        this.barcode = barcode;
    }

    public JSONArray getQrcode() {
        return qrcode;
    }

    public void setQrcode(JSONArray qrcode) {
        this.qrcode = qrcode;
    }

    /**
     * OrdinaryInvoice overrides this getter and the setter below with its own field. On that type,
     * this pair and the field declared here are bypassed.
     */
    public String getContinuousNo() {
        return continuousNo;
    }

    public void setContinuousNo(String continuousNo) {
        this.continuousNo = continuousNo;
    }

    public String getElectronicNo() {
        return electronicNo;
    }

    public void setElectronicNo(String electronicNo) {
        this.electronicNo = electronicNo;
    }
}
