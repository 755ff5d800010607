/*
 * Holds one detail line of the invoice as strings, with no parsing or validation; the values are
 * stored exactly as passed in.
 */
package kd.imc.rim.file.service.einvoicepdf.dto;

/**
 * 全电发票明细行。金额、税率均为数字字符串，原样打印；taxRate不大于1时按小数理解（0.13即13%）。
 */
public class FullDigitalEInvoiceItem {

    // 项目名称
    private String goodsName;
    // 规格型号
    private String specModel;
    // 单位
    private String unit;
    // 数量
    private String quantity;
    // 单价
    private String unitPrice;
    // 金额（不含税）
    private String detailAmount;
    // 税率
    private String taxRate;
    // 税额
    private String taxAmount;
    // 零税率标识，见ZeroTaxRateFlagEnum
    private String zeroTaxRateFlag;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(String detailAmount) {
        this.detailAmount = detailAmount;
    }

    /**
     * When zeroTaxRateFlag resolves through ZeroTaxRateFlagEnum, that flag's msg takes the place
     * of this value, e.g. flag "1" gives 免税.
     */
    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Non-numeric values such as "***" become 0 when read through
     * BigDecimalUtil.getJsonBigDecimalVal, so they add nothing to a sum.
     */
    public String getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }

    /**
     * Codes "0" to "3" resolve; any other value, null included, resolves to null.
     */
    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }
}
