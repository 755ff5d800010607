/*
 * Downloads invoices for one tax number after a login. Each entry in configObj "data" identifies a
 * rim_down_log record whose batch is downloaded. Success and failure counts plus a message are
 * written through setOperationResult2Cache. If the login failed, every entry counts as failed.
 * Batches that downloaded successfully are passed to a background task after the result is cached.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * @description: 下载发票
 */
public class DownInvoiceLoginOperateService extends DeductionLoginOperateService {

    public DownInvoiceLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        // Each element is an object whose "id" is the primary key of a download-log record.
        JSONArray batchNoList = configObj.getJSONArray("data");
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        StringBuilder message = new StringBuilder();
        // 登录失败
        if (StringUtils.isNotEmpty(failMsg)) {
            message.append(taxNo).append("：").append(failMsg);
            resultInfo.put("message", message.toString());
            resultInfo.put("successNum", 0);
            // On login failure no download is tried, so the failure count equals the number of
            // entries.
            resultInfo.put("failNum", batchNoList.size());
            setOperationResult2Cache(resultInfo);
            return;
        }
        // 登录成功，下载发票
        InvoiceDownService downService = InvoiceDownServiceFactory.newInstanceForDown("in_output", taxNo);

        List<Long> idList = new ArrayList<>(batchNoList.size());

        for (int i = 0; i < batchNoList.size(); i++) {
            JSONObject logConfig = batchNoList.getJSONObject(i);
            Long logId = logConfig.getLong("id");
            idList.add(logId);
        }

        // The download login lock for this tax number is cleared once the login has succeeded,
        // before any download starts.
        CacheHelper.remove(InvoiceDownloadConstant.DOWN_LOGIN_LOCK + taxNo);
        DynamicObject[] downLogDynamicObject = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_down_log"));

        int successNum = 0;
        int failNum = 0;
        Set<String> succBatchNos = new HashSet<>(idList.size());
        for (DynamicObject dynamicObject : downLogDynamicObject) {
            String batchNo = dynamicObject.getString("batch_no");
            // 下载服务不存在
            if (downService == null) {
                message.append(batchNo).append("：").append("税号配置错误").append(ViewUtil.LINE_SEPARATOR);
                failNum++;
                continue;
            }
            JSONObject downResult = InvoiceDownHelper.downInvoice(dynamicObject, downService, RequestContext.get());
            if (downResult == null) {
                return;
            }
            // Successful batches are kept by batch_no in a set, so a repeated batch number is
            // processed only once later.
            if (ResultContant.isSuccess(downResult)) {
                succBatchNos.add(batchNo);
                successNum++;
            } else {
                failNum++;
                message.append(batchNo).append("：").append(downResult.getString("description")).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        resultInfo.put("message", message.toString());
        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        // The result is cached before background processing starts, so the caller gets the counts
        // without waiting for invoice handling.
        setOperationResult2Cache(resultInfo);

        if (CollectionUtils.isEmpty(succBatchNos)) {
            return;
        }
        // dealInvoice runs on the thread pool under the given task name. The lambda uses
        // succBatchNos, which is not changed after this point.
        ThreadPools.executeOnceIncludeRequestContext("DownLogPlugin.dealInvice",
                () -> InvoiceDownHelper.dealInvoice(succBatchNos));
    }
}
