/*
 * Builds rim_select_log rows from a SelectLog model and saves them. newSelectLog fills a row and
 * returns it unsaved. insertSelectLog wraps it and saves that single row at once. Descriptions go
 * through cut so they fit 100 characters.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.model.SelectLog;

/**
 * 勾选日志 rim_select_log 的写入：批量抵扣的日志直接保存，统计表日志（DeductStatisticsService.inserSelectLog）与
 * 勾选日志（DeductSelectService）在此基础上补充任务号等字段后保存。
 */
public class SelectAccountService {

    /**
     * 保存一条勾选日志
     *
     * @param selectLog 日志
     */
    public static void insertSelectLog(SelectLog selectLog) {
        SaveServiceHelper.save(new DynamicObject[]{newSelectLog(selectLog)});
    }

    /**
     * 按日志模型创建未保存的 rim_select_log 行（组织、创建人存 id），创建人为当前用户，创建时间为当前时间；结果 JSON 存于 result_json_tag
     *
     * @param selectLog 日志
     * @return 未保存的日志行
     */
    public static DynamicObject newSelectLog(SelectLog selectLog) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        log.set("batch_no", selectLog.getBatchNo());
        // Long channel messages are trimmed by cut. For example, a 150-character description keeps
        // its first 100 characters.
        log.set("description", cut(selectLog.getDescription()));
        log.set("select_type", selectLog.getSelectType());
        log.set("operate_type", selectLog.getOperateType());
        log.set("select_opera_type", selectLog.getSelectOperaType());
        log.set("org", selectLog.getOrgId());
        log.set("tax_no", selectLog.getTaxNo());
        log.set("handle_status", selectLog.getHandleStatus());
        log.set("statistics_status", selectLog.getStatisticsStatus());
        if (selectLog.getResultJson() != null) {
            // The result JSON is written only when present. DisableCircularReferenceDetect makes
            // an object that appears more than once be written in full each time, not as a
            // fastjson $ref reference.
            log.set("result_json_tag", JSON.toJSONString(selectLog.getResultJson(),
                    SerializerFeature.DisableCircularReferenceDetect));
        }
        log.set("tax_period", selectLog.getTaxPeriod());
        // New logs start with handle_num 0.
        log.set("handle_num", 0);
        log.set("creater", RequestContext.get().getUserId());
        Date now = new Date();
        // create_time and update_time get the same instant.
        log.set("create_time", now);
        log.set("update_time", now);
        return log;
    }

    /**
     * 说明最多保留 100 个字符
     */
    public static String cut(String description) {
        // null and strings of 100 characters or fewer come back unchanged. Length counts UTF-16
        // chars, so a cut can split a surrogate pair.
        return description != null && description.length() > 100 ? description.substring(0, 100) : description;
    }
}
