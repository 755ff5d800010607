/*
 * Plain holder for one select-log row: each private field matches the column named in the comment
 * above it. Every accessor reads or writes its field directly, with no checks or defaults. All
 * fields are null until set.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

/**
 * 勾选日志 rim_select_log 的一行，由 SelectAccountService.insertSelectLog 保存；注释为各字段对应的列
 */
public class SelectLog {

    // batch_no
    private String batchNo;

    // description
    private String description;

    // select_type
    private String selectType;

    // operate_type
    private String operateType;

    // select_opera_type，操作来源
    private String selectOperaType;

    // org（组织id）
    private Long orgId;

    // tax_no
    private String taxNo;

    // handle_status
    private String handleStatus;

    // statistics_status
    private String statisticsStatus;

    // result_json_tag（保存为JSON文本，导出与异步结果查询读取该列）
    private JSONObject resultJson;

    // tax_period
    private Date taxPeriod;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getSelectOperaType() {
        return selectOperaType;
    }

    public void setSelectOperaType(String selectOperaType) {
        this.selectOperaType = selectOperaType;
    }

    /**
     * The org id is a boxed Long, so null means unset rather than 0.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(String handleStatus) {
        this.handleStatus = handleStatus;
    }

    public String getStatisticsStatus() {
        return statisticsStatus;
    }

    public void setStatisticsStatus(String statisticsStatus) {
        this.statisticsStatus = statisticsStatus;
    }

    /**
     * Returns the stored JSONObject itself, so changes made through the returned object show up in
     * this log.
     */
    public JSONObject getResultJson() {
        return resultJson;
    }

    /**
     * Keeps the caller's object by reference, so later edits the caller makes change what this log
     * holds.
     */
    public void setResultJson(JSONObject resultJson) {
        this.resultJson = resultJson;
    }

    public Date getTaxPeriod() {
        return taxPeriod;
    }

    /**
     * Stores the Date reference as given, so later changes the caller makes to that Date also
     * change this field.
     */
    public void setTaxPeriod(Date taxPeriod) {
        this.taxPeriod = taxPeriod;
    }
}
