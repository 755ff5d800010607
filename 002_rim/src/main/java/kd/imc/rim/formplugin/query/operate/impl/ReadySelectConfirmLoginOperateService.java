/*
 * Submits the pre-selected deduct and non-deduct choices after a login for one tax number. It
 * handles every organization listed in configObj "orgIds" and caches one combined result. For each
 * organization, five page-cache entries may hold comma-separated ids: regular deduct,
 * customs-payment deduct, regular non-deduct, customs-payment non-deduct, and passenger-transport
 * calculation. Each non-empty list leads to one service call. addSuccessResult and addFailedResult
 * fold the call results into shared counters and one message, writing each organization's name
 * header only once.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * @description: 预勾选确认
 */
public class ReadySelectConfirmLoginOperateService extends DeductionLoginOperateService {
    private static Log LOGGER = LogFactory.getLog(ReadySelectConfirmLoginOperateService.class);

    /**
     * 构造函数
     * @param type
     * @param currentOrgId
     * @param plugin
     */
    public ReadySelectConfirmLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    /**
     * 构造函数
     * @param type
     * @param currentOrgId
     * @param plugin
     * @param function
     */
    public ReadySelectConfirmLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> function) {
        // Same as the three-argument constructor, but also hands a string consumer to the parent.
        super(type, currentOrgId, plugin, function);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        StringBuilder resultMessage = new StringBuilder();
        // Each element carries orgId and orgName.
        JSONArray orgIds = configObj.getJSONArray("orgIds");
        // 登录失败
        if (StringUtils.isNotEmpty(failMsg)) {
            resultMessage.append(taxNo).append("：").append(failMsg);
            resultInfo.put("message", resultMessage.toString());
            resultInfo.put("successNum", 0);
            // On login failure the failure count is one per organization, not one per selected
            // invoice.
            resultInfo.put("failNum", orgIds.size());
            setOperationResult2Cache(resultInfo);
            return;
        }
        Long org = 0L;
        String orgName = "";
        // Records the organizations whose name header is already in the message, so their later
        // lines are not headed again.
        Map<Long, String> orgFlagMap = Maps.newHashMap();
        // These serve as mutable counters that the helper methods can add to through their
        // parameters.
        AtomicInteger failSumNum = new AtomicInteger();
        AtomicInteger successSumNum = new AtomicInteger();
        ReadyDeductConfirmService rdcs = new ReadyDeductConfirmService();
        for (int i = 0; i < orgIds.size(); i++) {
            JSONObject orgObj = orgIds.getJSONObject(i);
            org = orgObj.getLong("orgId");
            orgName = orgObj.getString("orgName");
            // Page-cache keys are a prefix plus the organization id. For example, org 100 reads
            // "ready_deduct_cache_100".
            String deductIds = plugin.getPageCache().get("ready_deduct_cache_" + org);
            String unDeductIds = plugin.getPageCache().get("ready_undeduct_cache_" + org);
            String customDeductIds = plugin.getPageCache().get("custom_ready_deduct_cache_" + org);
            String customUnDeductIds = plugin.getPageCache().get("custom_ready_undeduct_cache_" + org);
            String calcIds = plugin.getPageCache().get("ready_calc_cache_" + org);
            if (StringUtils.isNotEmpty(deductIds)) {
                // The deduct lists are sent with "1" and the non-deduct lists with "4". The last
                // argument is null for regular invoices and the customs-payment type code for the
                // custom lists.
                JSONObject result = rdcs.getBatchSelectDeductAndPush(taxNo, deductIds, "1", org, null);
                // Only an errcode equal to ResultContant.success counts as success. The counts
                // then come from the response, not from the id list.
                if (ResultContant.success.equals(result.get("errcode"))) {
                    addSuccessResult(org, failSumNum, successSumNum, resultMessage, orgFlagMap, orgName, result, "抵扣勾选：");
                } else {
                    // On failure every id in the list counts as failed. For example, "11,12,13"
                    // adds 3.
                    addFailedResult(org, failSumNum, resultMessage, orgFlagMap, orgName, result, deductIds.split(",").length, "抵扣勾选：");
                }
            }
            if (StringUtils.isNotEmpty(customDeductIds)) {

                JSONObject result = rdcs.getBatchSelectDeductAndPush(taxNo, customDeductIds, "1", org, InputInvoiceTypeEnum.HGJKS.getCode());
                if (ResultContant.success.equals(result.get("errcode"))) {
                    addSuccessResult(org, failSumNum, successSumNum, resultMessage, orgFlagMap, orgName, result, "海关缴款书抵扣勾选：");
                } else {
                    addFailedResult(org, failSumNum, resultMessage, orgFlagMap, orgName, result, customDeductIds.split(",").length, "海关缴款书抵扣勾选：");
                }
            }
            if (StringUtils.isNotEmpty(unDeductIds)) {
                JSONObject result = rdcs.getBatchSelectDeductAndPush(taxNo, unDeductIds, "4", org, null);
                if (ResultContant.success.equals(result.get("errcode"))) {
                    addSuccessResult(org, failSumNum, successSumNum, resultMessage, orgFlagMap, orgName, result, "不抵扣勾选：");
                } else {
                    addFailedResult(org, failSumNum, resultMessage, orgFlagMap, orgName, result, unDeductIds.split(",").length, "不抵扣勾选：");
                }
            }
            if (StringUtils.isNotEmpty(customUnDeductIds)) {
                JSONObject result = rdcs.getBatchSelectDeductAndPush(taxNo, customUnDeductIds, "4", org, InputInvoiceTypeEnum.HGJKS.getCode());
                if (ResultContant.success.equals(result.get("errcode"))) {
                    addSuccessResult(org, failSumNum, successSumNum, resultMessage, orgFlagMap, orgName, result, "海关缴款书不抵扣勾选：");
                } else {
                    addFailedResult(org, failSumNum, resultMessage, orgFlagMap, orgName, result, customUnDeductIds.split(",").length, "海关缴款书不抵扣勾选：");
                }
            }
            // Transport ids are parsed to Long, so an entry that is not a number throws
            // NumberFormatException.
            if (StringUtils.isNotEmpty(calcIds)) {
                List<Long> idList = new ArrayList<>(16);
                String[] ids = calcIds.split(",");
                for (String id : ids) {
                    idList.add(Long.valueOf(id));
                }
                // The tax period comes from configObj and is the same for every organization.
                Date taxPeriod = configObj.getDate("taxPeriod");
                JSONObject result = rdcs.transportDeduct(idList, "1", taxPeriod);
                if (ResultContant.success.equals(result.get("errcode"))) {
                    // On success all transport ids count as successes and no message line is
                    // added.
                    successSumNum.addAndGet(idList.size());
                } else {
                    addFailedResult(org, failSumNum, resultMessage, orgFlagMap, orgName, result, idList.size(), "旅客运输抵扣：");
                }
            }
        }
        resultInfo.put("message", resultMessage.toString());
        resultInfo.put("successNum", successSumNum.get());
        resultInfo.put("failNum", failSumNum.get());
        setOperationResult2Cache(resultInfo);
    }

    /**
     * Adds the failNum and successNum from the response. Both must be present as integers or the
     * int cast fails. The header and message lines are written only when the response has a
     * message. Each line of that message gets the operation name in front. For example, a two-line
     * message with "抵扣勾选：" adds two prefixed lines.
     */
    private void addSuccessResult(Long orgId, AtomicInteger failSumNum, AtomicInteger successSumNum, StringBuilder resultMessage, Map<Long, String> orgFlagMap, String orgName, JSONObject result, String operateName) {
        failSumNum.addAndGet((int) result.get("failNum"));
        successSumNum.addAndGet((int) result.get("successNum"));
        String deductMessage = (String) result.get("message");
        if (StringUtils.isNotEmpty(deductMessage)) {
            String flaggedOrgName = orgFlagMap.get(orgId);
            // The organization name header is written the first time this organization adds any
            // text.
            if (null == flaggedOrgName) {
                orgFlagMap.put(orgId, orgName);
                String format = ResManager.loadKDString("%s :", "ReadDeductSelect_1", "imc-rim-formplugin");
                resultMessage.append(String.format(format, orgName));
                resultMessage.append(ViewUtil.LINE_SEPARATOR);
            }
            String[] msgs = deductMessage.split(ViewUtil.LINE_SEPARATOR);

            for (int i = 0; i < msgs.length; i++) {
                resultMessage.append(operateName);
                resultMessage.append(msgs[i]);
                resultMessage.append(ViewUtil.LINE_SEPARATOR);
            }
        }
    }

    /**
     * Writes the organization header if it is not there yet, counts every submitted id as failed,
     * and adds the response description after the operation name.
     */
    private void addFailedResult(Long orgId, AtomicInteger failSumNum, StringBuilder resultMessage, Map<Long, String> orgFlagMap, String orgName, JSONObject result, int length, String operateName) {
        String flaggedOrgName = orgFlagMap.get(orgId);
        if (null == flaggedOrgName) {
            orgFlagMap.put(orgId, orgName);
            String format = ResManager.loadKDString("%s :", "ReadDeductSelect_1", "imc-rim-formplugin");
            resultMessage.append(String.format(format, orgName));
            resultMessage.append(ViewUtil.LINE_SEPARATOR);
        }
        failSumNum.addAndGet(length);
        String deductMessage = (String) result.get("description");
        resultMessage.append(operateName);
        resultMessage.append(deductMessage);
        resultMessage.append(ViewUtil.LINE_SEPARATOR);
    }
}
