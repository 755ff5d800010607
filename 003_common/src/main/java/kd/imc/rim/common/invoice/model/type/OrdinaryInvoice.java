/*
 * Extends the shared invoice bean with the fields of an ordinary invoice. These cover code and
 * number with their confirmation flags, buyer and seller identity with address, phone and bank
 * account, check code, amount, issuer and reviewer, and status and cancellation data. They also
 * cover the original invoice references, deduction and period data, line items, sale-list markers
 * and proxy seller details. Each accessor is a plain field read or write with no conversion. The
 * invoice code and number carry the null-check marker, in addition to the three marked fields
 * inherited from the base class. The continuousNo accessors override the base pair, so they read
 * and write this class's annotated field.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * Only continuousNo shares a name with a base field. The creator/auditor and drawer/reviewer pairs
 * are distinct fields, and the String type field is separate from the inherited Long invoiceType,
 * so setting one never changes the other.
 */
public class OrdinaryInvoice extends Invoice {

    /**
     * 发票代码
     */
    @NullValidate
    @RecognitionConvert(keys = {"code","invoiceCode"})
    @CheckConvert(keys = {"fpdm","invoiceCode"})
    private String invoiceCode;

    /**
     * 发票号码
     */
    @NullValidate
    @RecognitionConvert(keys = {"number","invoiceNo"})
    @CheckConvert(keys = {"fphm","invoiceNo"})
    private String invoiceNo;

    /**
     * 号码确认标识
     */
    @RecognitionConvert(keys = {"numberConfirm","number_confirm"})
    private String numberConfirm;

    /**
     * 代码确认标识
     */
    @RecognitionConvert(keys = {"codeConfirm","code_confirm"})
    private String codeConfirm;

    /**
     * 购买方名称
     */
    @RecognitionConvert(keys = {"buyer","buyerName"})
    @CheckConvert(keys = {"gmfmc","buyerName"})
    private String buyerName;

    /**
     * 购买方纳税人识别号
     */
    @RecognitionConvert(keys = {"buyer_tax_id","buyerTaxNo"})
    @CheckConvert(keys = {"gmfsbh","buyerTaxNo"})
    private String buyerTaxNo;

    /**
     * 校验码
     */
    @CheckConvert(keys = {"jym","checkCode"})
    @RecognitionConvert(keys = {"check_code","checkCode"})
    private String checkCode;

    /**
     * 销售方名称
     */
    @RecognitionConvert(keys = {"seller","salerName"})
    @CheckConvert(keys = {"xsfmc","salerName"})
    private String salerName;

    /**
     * 销售方纳税人识别号
     */
    @RecognitionConvert(keys = {"seller_tax_id","salerTaxNo"})
    @CheckConvert(keys = {"xsfsbh","salerTaxNo"})
    private String salerTaxNo;

    /**
     * 原始销方
     */
    private String originalSalerTaxNo;
    /**
     * Pairs with originalSalerTaxNo. Neither carries check or recognition key lists, unlike
     * salerName and salerTaxNo.
     */
    private String originalSalerName;

    /**
     * 销方地址电话
     */
    @RecognitionConvert(keys = {"seller_addr_tel","salerAddressPhone"})
    private String salerAddressPhone;

    /**
     * 购方地址电话
     */
    @RecognitionConvert(keys = {"buyer_addr_tel","buyerAddressPhone"})
    private String buyerAddressPhone;

    /**
     * 购方银行账户
     */
    @RecognitionConvert(keys = {"buyer_bank_account","buyerAccount"})
    private String buyerAccount;

    /**
     * 销方银行账户
     */
    @RecognitionConvert(keys = {"salerAccount","seller_bank_account"})
    private String salerAccount;


    /**
     * 发票金额
     */
    @CheckConvert(keys = {"invoiceAmount","invoiceMoney","je"})
    @RecognitionConvert(keys = {"pretax_amount","invoiceAmount"})
    private BigDecimal invoiceAmount;

    /**
     * 备注
     */
    @CheckConvert(keys = {"remark","bz"})
    private String remark;

    /**
     * 机器编号
     */
    @RecognitionConvert(keys = {"machine_code","machineNo"})
    private String machineNo;

    /**
     * 是否代开
     */
    @CheckConvert(keys = {"proxyMark","kjlx"})
    @RecognitionConvert(keys = {"agent_mark","proxyMark"})
    private String proxyMark;

    /**
     * 开票人
     */
    @RecognitionConvert(keys = {"issuer","drawer"})
    private String drawer;

    /**
     * 复核人
     */
    private String reviewer;

    /**
     * 发票类型
     */
    private String type;

    /**
     * 作废标识
     */
    private String cancellationMark;

    /**
     * 发票状态
     */
    private String invoiceStatus;

    /**
     * 原对应蓝票代码
     */
    @RecognitionConvert(keys = {"blueInvoiceCode","originalInvoiceCode"})
    private String originalInvoiceCode;

    /**
     * 原对应蓝票号码
     */
    @RecognitionConvert(keys = {"blueInvoiceNo","originalInvoiceNo"})
    private String originalInvoiceNo;

    /**
     * 作废日期
     */
    @CheckConvert(keys = {"zfrq","invalidDate"})
    private Date invalidDate;

    /**
     * 收款人
     */
    private String payee;

    /**
     * 税款所属期
     */
    private Date taxPeriod;

    /**
     * 抵扣标识
     */
    private String deductionFlag;

    /**
     * 入账日期
     */
    private String accountDate;

    /**
     * A string with no annotation, stored and returned unchanged by its accessor pair.
     */
    private String split;

    /**
     * A string with no annotation, stored and returned unchanged by its accessor pair.
     */
    private String transportDeduction;

    /**
     * 认证时间
     */
    private Date authenticateTime;

    /**
     * 主要商品名称
     */
    private String mainGoodsName;

    /**
     * 查验状态
     */
    private String checkStatus;

    /**
     * 明细
     */
    private JSONArray items;

    /**
     * 机器连续号
     */
    @RecognitionConvert(keys = {"continuousNo","continuous_no"})
    private String continuousNo;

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

    //发票来源
    private String invoiceSource;

    //发票风险等级
    private String invoiceRiskLevel;

    //代售方税号
    private String proxySalerTaxNo;

    //代售方名称
    private String proxySalerName;

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    /**
     * Stored as given, with no trimming or format check. Null is accepted even though the field
     * carries the null-check marker, so any enforcement of that marker happens outside this
     * setter.
     */
    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    /**
     * Independent of the inherited electronicNo and continuousNo; setting the number here changes
     * neither of them.
     */
    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getNumberConfirm() {
        return numberConfirm;
    }

    public void setNumberConfirm(String numberConfirm) {
        this.numberConfirm = numberConfirm;
    }

    public String getCodeConfirm() {
        return codeConfirm;
    }

    public void setCodeConfirm(String codeConfirm) {
        this.codeConfirm = codeConfirm;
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

    public String getCheckCode() {
        return checkCode;
    }

    /**
     * Kept as a String, so leading zeros are kept: "00123" stays five characters instead of
     * becoming 123.
     */
    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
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

    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public void setSalerAddressPhone(String salerAddressPhone) {
        this.salerAddressPhone = salerAddressPhone;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    /**
     * Stored separately from the inherited totalAmount and totalTaxAmount, with no sum check. An
     * amount of 100 with a tax of 13 and a total of 120 is kept as given.
     */
    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getMachineNo() {
        return machineNo;
    }

    public void setMachineNo(String machineNo) {
        this.machineNo = machineNo;
    }

    public String getProxyMark() {
        return proxyMark;
    }

    /**
     * Stores the raw string with no check on allowed values. Both key lists name the field itself
     * plus one alternative key.
     */
    public void setProxyMark(String proxyMark) {
        this.proxyMark = proxyMark;
    }

    public String getDrawer() {
        return drawer;
    }

    /**
     * Separate from the inherited creator field. A value set here does not appear in getCreator(),
     * and the reverse also holds.
     */
    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getReviewer() {
        return reviewer;
    }

    /**
     * Separate from the inherited auditor field; the two are set independently.
     */
    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public String getType() {
        return type;
    }

    /**
     * A String, distinct from the inherited Long invoiceType. For example, setType("10") leaves
     * getInvoiceType() returning null unless that field is set as well.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getCancellationMark() {
        return cancellationMark;
    }

    /**
     * Independent of invalidDate. Setting the cancellation mark does not fill the date, and
     * setting the date does not fill the mark.
     */
    public void setCancellationMark(String cancellationMark) {
        this.cancellationMark = cancellationMark;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    /**
     * Stored apart from invoiceCode. The original code and number are two separate fields, each
     * set on its own.
     */
    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public Date getTaxPeriod() {
        return taxPeriod;
    }

    /**
     * Keeps the caller's Date object itself. The same holds for invalidDate and authenticateTime.
     */
    public void setTaxPeriod(Date taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    public String getAccountDate() {
        return accountDate;
    }

    /**
     * Unlike invalidDate, taxPeriod and authenticateTime, this date is a String. It is stored
     * without parsing, so any format is accepted.
     */
    public void setAccountDate(String accountDate) {
        this.accountDate = accountDate;
    }

    public String getSplit() {
        return split;
    }

    public void setSplit(String split) {
        this.split = split;
    }

    public String getTransportDeduction() {
        return transportDeduction;
    }

    public void setTransportDeduction(String transportDeduction) {
        this.transportDeduction = transportDeduction;
    }

    public Date getAuthenticateTime() {
        return authenticateTime;
    }

    public void setAuthenticateTime(Date authenticateTime) {
        this.authenticateTime = authenticateTime;
    }

    public String getMainGoodsName() {
        return mainGoodsName;
    }

    public void setMainGoodsName(String mainGoodsName) {
        this.mainGoodsName = mainGoodsName;
    }

    public JSONArray getItems() {
        return items;
    }

    /**
     * Keeps the caller's array reference; edits made through either the caller's reference or
     * getItems() change the same list.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }

    /**
     * Overrides the base getter, so it reads this class's annotated field. The base class's own
     * continuousNo stays reachable only through super.
     */
    public String getContinuousNo() {
        return continuousNo;
    }

    /**
     * Overrides the base setter. After setContinuousNo("A"), getContinuousNo() returns "A" while
     * super.getContinuousNo() still returns the base field, which is null unless it was set
     * separately.
     */
    public void setContinuousNo(String continuousNo) {
        this.continuousNo = continuousNo;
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

    /**
     * Independent of salerTaxNo and proxySalerTaxNo; nothing copies one value into another.
     */
    public String getOriginalSalerTaxNo() {
        return originalSalerTaxNo;
    }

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
