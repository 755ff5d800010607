/*
 * Collects the results of asynchronous deduction operations for one tax number after a login. The
 * log records listed by id in configObj "data" are loaded and each is handled by
 * AsyncDeductHelper.handleAsyncLog. A non-empty return string counts as a failure and is added to
 * the message with the record's batch_no. The counts and message are cached through
 * setOperationResult2Cache. If the login failed, every listed entry counts as failed.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductHelper;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 获取异步操作结果
 */
public class GetAsyncResultLoginOperateService extends DeductionLoginOperateService {
    public GetAsyncResultLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONArray batchNoList = configObj.getJSONArray("data");
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        StringBuilder message = new StringBuilder();
        // 登录失败
        if (StringUtils.isNotEmpty(failMsg)) {
            message.append("税号[").append(taxNo).append("]：").append(failMsg);
            resultInfo.put("message", message.toString());
            resultInfo.put("successNum", 0);
            // The failure count on login failure is the number of listed entries, since no log is
            // loaded.
            resultInfo.put("failNum", batchNoList.size());
            setOperationResult2Cache(resultInfo);
            return;
        }
        // 登录成功，获取异步日志列表并处理
        List<Long> idList = new ArrayList<>(batchNoList.size());

        for (int i = 0; i < batchNoList.size(); i++) {
            JSONObject logConfig = batchNoList.getJSONObject(i);
            Long logId = logConfig.getLong("id");
            idList.add(logId);
        }
        // The login lock for this tax number is cleared before the async logs are read.
        CacheHelper.remove(InvoiceDownloadConstant.DOWN_LOGIN_LOCK + taxNo);
        QFilter idFilter = new QFilter("id", "in", idList);
        DynamicObject[] logs = AsyncDeductSelectService.getSelectLogObjects(new QFilter[]{idFilter});

        if (ObjectUtils.isEmpty(logs)) {
            return;
        }

        int successNum = 0;
        int failNum = 0;
        for (DynamicObject log : logs) {
            // A null or empty string means the log was handled. Any text is taken as the failure
            // reason.
            String result = AsyncDeductHelper.handleAsyncLog(log);
            if (StringUtils.isNotEmpty(result)) {
                failNum++;
                message.append(log.get("batch_no")).append("：").append(result).append(ViewUtil.LINE_SEPARATOR);
            } else {
                successNum++;
            }
        }

        resultInfo.put("message", message.toString());
        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        setOperationResult2Cache(resultInfo);
    }
}
