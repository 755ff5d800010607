/*
 * Runs the statistics-table workflow for one tax number once a taxpayer login has finished on a
 * synchronous deduction channel. It queries the table, creates it if the status says it is not yet
 * created, and then confirms it with the configured secret. afterLoginDoOperation drives these
 * steps in that order. Every request and the final log share one batch number, and the create and
 * confirm calls each get a fresh request id. Every return path ends in insertLog, which writes one
 * select-log record. After a successful confirmation, the authentication flag is updated for the
 * invoices of that tax period.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.function.Consumer;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * @description: 批量生成统计表
 */
public class BatchDeductLoginOperateService extends DeductionLoginOperateService {

    private static Log LOGGER = LogFactory.getLog(BatchDeductLoginOperateService.class);

    /**
     * 构造函数
     * @param type
     * @param currentOrgId
     * @param plugin
     */
    public BatchDeductLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    /**
     * 构造函数
     * @param type
     * @param currentOrgId
     * @param plugin
     * @param function
     */
    public BatchDeductLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> function) {
        // Same as the three-argument constructor, but also hands a string consumer to the parent.
        super(type, currentOrgId, plugin, function);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        LOGGER.info("批量生成统计表:{}-税局通道{}", taxNo, dkType);
        // Built from the tax number and passed both to the channel requests and to the log written
        // at the end.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        // Starts empty so that insertLog can run before any response exists. The log then has a
        // null tax period and status, and counts as failed.
        JSONObject statisticData = new JSONObject();
        Long orgId = configObj.getLong("taxpayer_org");
        // A non-empty failMsg means the login failed, so nothing is requested from the channel.
        if (StringUtils.isNotEmpty(failMsg)) {
            //登录失败，记录日志
            insertLog(batchNo, taxNo, orgId, failMsg, statisticData);
            return;
        }
        // Channel types "3" and "5" are rejected, because this flow needs each call's result
        // before it can take the next step.
        if ("3".equals(dkType) || "5".equals(dkType)) {
            // 异步通道不支持批量操作
            failMsg = "航信接口是异步操作,无法批量操作";
            insertLog(batchNo, taxNo, orgId, failMsg, statisticData);
            return;
        }
        // 同步接口
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("batchNo", batchNo);
        String taxPeriod = "";
        // The createTjbbStatus in the query response decides whether the table is created,
        // confirmed or reported as blocked.
        JSONObject statisticTable = deductService.getStatisticTable(param);
        String createTjbbStatus = "";
        if (ResultContant.isSuccess(statisticTable)) {
            statisticData = statisticTable.getJSONObject("data");
            createTjbbStatus = statisticData.getString("createTjbbStatus");
            taxPeriod = statisticData.getString("taxPeriod");
            // After creation, status and period are read again from the creation response, so the
            // confirm check below sees the new state. Example: the query returns UN_CREATE and
            // creation returns CREATED_CONFIRM, so confirmation runs in the same call.
            if (StatisticsStatusEnum.UN_CREATE.getCode().equals(createTjbbStatus)) {
                //未生成统计表
                param.put("requestId", UUID.randomUUID());
                statisticTable = deductService.createStatisticTable(param);
                if (!ResultContant.isSuccess(statisticTable)) {
                    failMsg = "生成统计表失败:" + statisticTable.getString("description");
                    insertLog(batchNo, taxNo, orgId, failMsg, statisticData);
                    return;
                }
                statisticData = statisticTable.getJSONObject("data");
                createTjbbStatus = statisticData.getString("createTjbbStatus");
                taxPeriod = statisticData.getString("taxPeriod");
            }
            //统计表已生成，进行确认签名
            if (StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(createTjbbStatus)) {
                param.put("requestId", UUID.randomUUID());
                String confirmSecret = configObj.getString("confirm_secret");
                param.put("password", confirmSecret);
                // The same confirm secret from the config is sent under both the password and
                // confirmSecret keys.
                param.put("confirmSecret", confirmSecret);
                statisticTable = deductService.confirmStatisticTable(param);
                if (ResultContant.isSuccess(statisticTable)) {
                    // The status is set to CONFIRMED in the data that insertLog will store,
                    // because the confirm response itself is not kept. This is what makes the log
                    // count as a success.
                    statisticData.put("createTjbbStatus", StatisticsStatusEnum.CONFIRMED.getCode());
                    statisticData.put("updateTime", new Date());
                    // If the responses carried no tax period, the period is derived from the tax
                    // number instead.
                    if (StringUtils.isEmpty(taxPeriod)) {
                        taxPeriod = DeductionConstant.getSkssq(taxNo);
                    }
                    DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
                    //确认签名成功,修改发票认证状态
                    deductInvoiceOperateService.updateAuthenticateFlag("2", taxNo, DateUtils.stringToDate(taxPeriod, "yyyyMM"), new String[]{"1", "2"});
                } else {
                    failMsg = "确认签名失败:" + statisticTable.getString("description");
                }
            } else {
                // Any status other than CREATED_CONFIRM at this point is recorded as a failure
                // with the status name. This includes a table that is already confirmed.
                failMsg = String.format("当前统计表状态是[%s]，不能确认签名", StatisticsStatusEnum.getNameByCode(createTjbbStatus));
            }
            // 记录日志
            insertLog(batchNo, taxNo, orgId, failMsg, statisticData);

        } else {
            // The query failed, so statisticData is still the empty object and the log carries no
            // period or status.
            failMsg = "查询统计表失败:" + statisticTable.getString("description");
            insertLog(batchNo, taxNo, orgId, failMsg, statisticData);
        }
    }

    /**
     * Turns the outcome into a select-log record. It reads the period and status from the response
     * data, and failMsg becomes the description.
     */
    private void insertLog(String batchNo, String taxNo, Long orgId, String failMsg, JSONObject statisticData) {
        String skssq = statisticData.getString("taxPeriod");
        String status = statisticData.getString("createTjbbStatus");
        LOGGER.info("批量抵扣结果{}-{}-[{}]", taxNo, StringUtils.isEmpty(failMsg) ? "成功" : failMsg, status);
        SelectLog selectLog = new SelectLog();
        selectLog.setBatchNo(batchNo);
        selectLog.setDescription(failMsg);
        selectLog.setSelectType("6");
        selectLog.setOperateType("9");
        selectLog.setSelectOperaType("1");
        selectLog.setOrgId(orgId);
        selectLog.setTaxNo(taxNo);
        // 只要确认签名成功，就算成功
        boolean success = StringUtils.isEmpty(failMsg) && StatisticsStatusEnum.CONFIRMED.getCode().equals(status);
        selectLog.setHandleStatus(success ? "1" : "2");
        selectLog.setSelectType("6");
        selectLog.setStatisticsStatus(status);
        selectLog.setResultJson(statisticData);
        Date taxPeriod = null;
        // A tax period is only set when the response data carried one. Failures before any
        // response leave it unset.
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
            selectLog.setTaxPeriod(taxPeriod);
        }

        SelectAccountService.insertSelectLog(selectLog);
    }
}
