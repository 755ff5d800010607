/*
 * Base for services that fetch the result of an asynchronous tax-bureau request recorded in
 * rim_select_log and write its outcome back to that record. queryAsyncResult validates taxNo and
 * taskNo, takes a distributed lock on the pair, loads the record and calls query. query answers
 * from the stored result_json_tag once handle_status is 1 or 2, and otherwise asks the subclass's
 * getResult. Subclasses pass the bureau reply to handleAsyncRequest or handleNotAsyncRequest. Both
 * save the status, description and serialized result through updateSelectLogStatus, and on success
 * refresh the deduction statistics for the tax number.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DeductionUtils;

public abstract class AsyncDeductQueryService {

    private static Log LOGGER = LogFactory.getLog(AsyncDeductQueryService.class);

    /**
     * Property list passed to loadSingle, so only these fields are loaded onto the record that the
     * other methods read and save.
     */
    protected static final String SELECT_FILEDS = "batch_no,tax_period,org,tax_no,total_num,success_num,fail_num,handle_status,create_time,update_time,bill_type,task_no,async_flag,result_json,result_json_tag,operate_type,description,handle_num";

    /**
     * queryAsyncResult appends the tax number and then the task number directly; for example, tax
     * number T1 and task 99 give "rim.AsyncDeductQueryService-T199".
     */
    protected static final String LOCK_KEY = "rim.AsyncDeductQueryService-";


    /**
     * 查询异步结果
     *
     * @param param 参数封装
     * @return 结果
     */
    public JSONObject queryAsyncResult(JSONObject param) {
        // Throws MsgException before any lock is taken when param is empty or lacks taxNo or
        // taskNo.
        checkParam(param);
        String taxNo = param.getString("taxNo");
        String taskNo = param.getString("taskNo");
        String lockKey = LOCK_KEY + taxNo + taskNo;
        // try-with-resources closes the lock on every return path, whether or not tryLock
        // succeeded.
        try (DLock lock = DLock.create(lockKey, "异步数据查询")) {
            // When tryLock returns false, the key is already held; the caller receives an
            // in-progress reply asking it to retry later, not an error.
            if (lock.tryLock()) {
                QFilter qFilter = new QFilter("task_no", "=", taskNo).and("tax_no", "=", taxNo);
                // The filter requires both task_no and tax_no to match, so a task number requested
                // under a different tax number is reported as not found.
                DynamicObject selectLog = BusinessDataServiceHelper.loadSingle("rim_select_log", SELECT_FILEDS, qFilter.toArray());
                if (ObjectUtils.isEmpty(selectLog)) {
                    return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), "未查询到相关任务，请确认请求税号或任务号是否正确");
                }
                return query(selectLog);
            } else {
                LOGGER.info("{}任务号请求频繁", taskNo);
                return getHandlingResult("任务号请求频繁，请稍后再试");
            }
        }
    }


    /**
     * Public entry for callers that already hold a loaded record, and it takes no lock. A null or
     * empty record yields the same not-found reply as queryAsyncResult.
     */
    public JSONObject query(DynamicObject selectLog) {
        if (ObjectUtils.isEmpty(selectLog)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), "未查询到相关任务，请确认请求税号或任务号是否正确");
        }
        String operateType = selectLog.getString("operate_type");
        // Hook that subclasses can override to reject an operate type by throwing; the base
        // version accepts every value.
        checkOperateType(operateType);

        String handleStatus = selectLog.getString("handle_status");
        String resultJsonTag = selectLog.getString("result_json_tag");
        // A finished record (status 1 or 2) with a stored result is answered from result_json_tag
        // without a new request. Status 3, any other status, or an empty stored result all go to
        // getResult.
        if (("1".equals(handleStatus) || "2".equals(handleStatus)) && !StringUtils.isEmpty(resultJsonTag)) {
            return JSON.parseObject(resultJsonTag);
        }
        return getResult(selectLog);
    }

    /**
     * 参数检查
     *
     * @param param 参数
     */
    public void checkParam(JSONObject param) {
        if (ObjectUtils.isEmpty(param)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "参数为空");
        }
        if (StringUtils.isEmpty(param.getString("taxNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "税号不能为空");
        }
        if (StringUtils.isEmpty(param.getString("taskNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "任务号不能为空");
        }
    }

    /**
     * 页码检查
     *
     * @param param 参数
     */
    public void checkPageNo(JSONObject param) {
        if (ObjectUtils.isEmpty(param.get("pageNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "当前页码不能为空");
        }
        int pageNo;
        try {
            // getIntValue also converts numeric strings such as "3"; a value it cannot convert
            // throws and is reported as not an integer.
            pageNo = param.getIntValue("pageNo");
        } catch (Exception e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "当前页码不是整数");
        }
        // Zero and negative page numbers are rejected.
        if (pageNo <= 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "当前页码不能小于1");
        }
    }


    /**
     * 分页数量检查
     *
     * @param param 参数
     */
    public void checkPageSize(JSONObject param) {
        // A missing pageSize falls back to async_query_pagesize, with 100 passed as the fallback.
        // The resolved size is written back into param so later readers see it.
        Integer pageSize = param.getInteger("pageSize");
        if (ObjectUtils.isEmpty(pageSize)) {
            pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(100, "async_query_pagesize");
        }
        if (pageSize <= 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "分页数量不能小于1");
        }
        // The upper bound comes from async_query_max_pagesize, with 1000 passed as the fallback;
        // for example, pageSize 1500 fails here under that fallback.
        int pageSizeMax = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "async_query_max_pagesize");
        if (pageSize > pageSizeMax) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format("分页数量不能大于%s", pageSizeMax));
        }
        param.put("pageSize", pageSize);
    }

    /**
     * 检查类别
     *
     * @param operateType 流程类型
     */
    public void checkOperateType(String operateType) {

    }

    /**
     * 向税局请求数据
     *
     * @param selectLog 操作表信息
     * @return 返回数据
     */
    public abstract JSONObject getResult(DynamicObject selectLog);

    /**
     * 更新操作表状态
     *
     * @param selectLog  操作表
     * @param resultJson 结果结构体
     * @param handleStatus 流程状态
     */
    protected void updateSelectLogStatus(DynamicObject selectLog, JSONObject resultJson, String handleStatus) {
        // A null or empty record is skipped silently, so nothing is saved.
        if (ObjectUtils.isEmpty(selectLog)) {
            return;
        }
        // A missing result (the tax bureau gave none) still saves the status and handle_num, with no
        // description or stored result.
        String description = resultJson == null ? null : resultJson.getString("description");
        // Only the first 100 characters are kept; for example, a 150-character description keeps
        // characters 0 to 99.
        if (StringUtils.isNotEmpty(description) && description.length() > 100) {
            description = description.substring(0, 100);
        }
        selectLog.set("description", description);
        selectLog.set("handle_status", handleStatus);
        selectLog.set("result_json_tag", resultJson == null ? null
                : JSON.toJSONString(resultJson, SerializerFeature.DisableCircularReferenceDetect));
        selectLog.set("update_time", new Date());
        // The save also persists any handle_num change the caller set on the record before this
        // call.
        SaveServiceHelper.save(new DynamicObject[]{selectLog});
    }

    /**
     * 异步数据请求，查询结果并处理，处理完结果，返回实际获取数据
     *
     * @param selectLog 操作表
     * @param result 查询结果
     * @param authenticateFlag 认证标志
     * @return 结果
     */
    protected JSONObject handleAsyncRequest(DynamicObject selectLog, JSONObject result, String authenticateFlag) {
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            // Only the literal string "false" in isFinish counts as unfinished, and in that case
            // the record is left untouched. A missing isFinish is treated as finished.
            if ("false".equals(data.getString("isFinish"))) {
                return ResultContant.createJSONObject(ErrorType.STATUS_HANDLING);
            } else {
                //成功
                updateSelectLogStatus(selectLog, result, "1");
                // Statistics for the tax number are refreshed only after a finished, successful
                // reply.
                DeductStatisticsService.updateDeduction(selectLog.getString("tax_no"), authenticateFlag);
            }
        } else {
            //失败
            updateSelectLogStatus(selectLog, result, "2");
        }
        return result;
    }


    /**
     * 非异步数据请求，查询结果并处理，处理完结果，返回实际获取数据
     *
     * @param selectLog 操作表
     * @param result 查询结果
     * @param authenticateFlag 认证标志
     * @return 结果
     */
    protected JSONObject handleNotAsyncRequest(DynamicObject selectLog, JSONObject result, String authenticateFlag) {
        // The attempt counter goes up before the result is examined and is saved with whichever
        // status follows, so each call counts once.
        int handleNum = selectLog.getInt("handle_num");
        handleNum++;
        selectLog.set("handle_num", handleNum);

        if (ResultContant.isSuccess(result)) {
            //成功
            updateSelectLogStatus(selectLog, result, "1");
            DeductStatisticsService.updateDeduction(selectLog.getString("tax_no"), authenticateFlag);
            return result;
        }

        // 判断可重试错误码
        Set<String> etaxRetryErrcodes = DeductionUtils.getEtaxRetryErrcodes();
        // 如果不可重试，则将查询状态置为失败
        if (result == null || etaxRetryErrcodes.contains(result.getString("errcode"))) {
            // 获取最大处理次数
            int maxHandleNum = InvoiceDownloadConstant.getPageSizeFromConfig(5, "async_handle_num");
            // 如果处理次数大于最大处理次数，则将查询状态置为失败，否则显示处理中
            if (handleNum > maxHandleNum) {
                //失败
                updateSelectLogStatus(selectLog, result, "2");
                return result;
            } else {
                //处理中
                updateSelectLogStatus(selectLog, result, "3");
                // The caller gets an in-progress reply that wraps the bureau's description, not
                // the raw result.
                return getHandlingResult(result);
            }
        } else {
            updateSelectLogStatus(selectLog, result, "2");
            return result;
        }
    }


    /**
     * 获取处理中返回结果
     *
     * @param result 原查询结果
     * @return 处理中结果
     */
    protected JSONObject getHandlingResult(JSONObject result) {
        // A null result gives an empty description, which yields the plain status name.
        String description = result != null ? result.getString("description") : "";
        return getHandlingResult(description);
    }

    /**
     * 获取处理中返回结果
     *
     * @param description 说明
     * @return 处理中结果
     */
    protected JSONObject getHandlingResult(String description) {
        if (StringUtils.isNotEmpty(description)) {
            // For example, the description "busy" becomes the STATUS_HANDLING name followed by
            // "[busy]".
            description = String.format("%s[%s]", ErrorType.STATUS_HANDLING.getName(), description);
        } else {
            description = ErrorType.STATUS_HANDLING.getName();
        }
        return ResultContant.createJSONObject(ErrorType.STATUS_HANDLING.getCode(), description);
    }
}
