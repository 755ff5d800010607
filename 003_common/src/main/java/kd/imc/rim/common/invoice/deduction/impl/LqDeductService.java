/*
 * Connects the deduction-service contract to a remote tax gateway reached through
 * DispatchServiceHelper. Most operations build a JSON request with the taxpayer number under
 * "nsrsbh" and an "api_type" code, send it through allEPostAppJson, and map the gateway's status
 * codes and field names back into the result shape callers read. Creating, cancelling and
 * confirming a statistic table each apply first, which returns a batch number "pclsh". Unless
 * asyncFlag is "1", the matching query method is then called at once with that batch number.
 * Deduction selection, its result query, paged reading of current-period invoices, invoice-file
 * requests and zip unpacking complete the class; its only instance state is the inherited orgId
 * set in the constructor.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.deduction.StatisticService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 统一对接网关服务（乐企）
 */
public class LqDeductService extends DeductService {
    /**
     * Logger for gateway results; most calls log the tax number together with the raw response.
     */
    private static Log LOGGER = LogFactory.getLog(LqDeductService.class);

    /**
     * 构造函数，初始化组织ID
     *
     * @param orgId 组织ID
     */
    public LqDeductService(Long orgId) {
        // Stores the organisation on the inherited field; getStatisticTable passes it on when
        // reading stored statistics.
        this.orgId = orgId;
    }

    /**
     * 获取当前收款所属期与当期税款所属期
     *
     * @param taxNo 税号
     * @return 包含期信息的JSON对象
     */
    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        // An empty tax number returns null rather than an error object, so callers must null-check
        // this result.
        if (StringUtils.isEmpty(taxNo)) {
            return null;
        }
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        // The api_type tells the gateway which operation to run, here the period-and-status query
        // described in the Javadoc.
        param.put("api_type", "HQDQSKSSQYDQSKSSQTJZT");
        JSONObject result = allEPostAppJson(param);
        LOGGER.info("乐企-获取当前收款所属期与当期税款所属期统计状态：{}-{}", taxNo, result);
        return result;
    }

    /**
     * 查询发票，乐企不支持
     *
     * @param bodyJson 查询参数
     * @return 不支持的提示结果
     */
    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        // No gateway call is made; every call gets a 0202 error that sends the user to configure a
        // collection task instead.
        return ResultContant.createJSONObject("0202", "乐企不支持此功能，请前往【全量发票数据同步设置】配置归集任务");
    }

    /**
     * 查询统计表
     *
     * @param bodyJson 查询参数
     * @return 统计表的JSON对象
     */
    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        // A blank tax number yields the TAX_NO_NULL error before any lookup.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // Statistics come from DeductStatisticsService keyed by tax number and this instance's
        // orgId, not from the gateway.
        return DeductStatisticsService.getLqStatisticsInfo(taxNo, orgId);
    }

    /**
     * 申请生成统计表
     *
     * @param bodyJson 统计表的数据
     * @return 包含提交结果的JSONObject
     */
    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        // An empty body and a blank tax number are rejected in that order, each with its own error
        // type.
        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // sqbz "1" submits the statistic request; a null reply becomes a 0202 error asking the
        // user to query again.
        JSONObject createResult = sendStatisticTable(taxNo, "1");
        if (null == createResult) {
            return ResultContant.createJSONObject("0202", "生成统计表失败,请重新查询统计表");
        }
        // batchNo stays empty when the apply step fails, so setBatchNo2Result then receives an
        // empty batch number.
        String batchNo = "";
        // asyncFlag "1" returns right after the apply step; any other value, including null,
        // triggers an immediate query below.
        String asyncFlag = bodyJson.getString("asyncFlag");
        LOGGER.info("乐企-申请抵扣统计结果：{}-{}", taxNo, createResult);
        if (ResultContant.isSuccess(createResult)) {
            // 申请状态成功后，立即查询一次，记录日志
            JSONObject data = createResult.getJSONObject("data");
            // A success reply without data is turned into an error that reuses TAX_NO_NULL's code
            // with its own message.
            if (ObjectUtils.isEmpty(data)) {
                return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), "生成统计表返回数据data为空");
            }
            // pclsh is the gateway's batch serial number; every later status query for this
            // request needs it.
            batchNo = data.getString("pclsh");
            if (!"1".equals(asyncFlag)) {
                JSONObject param = new JSONObject();
                param.put("batchNo", batchNo);
                param.put("taxNo", taxNo);
                param.put("tjbz", "1"); //1-生成发票数据表，2-发票数据表撤销
                // With tjbz "1", queryStatisticTable takes its create branch and rebuilds data
                // into the standard statistics shape.
                JSONObject queryRtn = queryStatisticTable(param);
                // Only a successful query replaces the apply result; a failed query leaves the
                // apply reply as the answer.
                if (ResultContant.isSuccess(queryRtn)) {
                    createResult = queryRtn;
                }
            }
        }
        // The chosen result, the asyncFlag and the batch number go to DeductionUtils, which builds
        // the final reply.
        return DeductionUtils.setBatchNo2Result(createResult, asyncFlag, batchNo);
    }

    /**
     * 提交撤销统计表
     *
     * @param bodyJson 统计表的数据
     * @return 包含提交结果的JSONObject
     */
    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // The current table status picks the cancel path: a confirmed table is undone through the
        // confirm API with sqbz "2", and any other status goes through the apply API with sqbz
        // "2".
        String tjbbStatus = bodyJson.getString("tjbbStatus");
        JSONObject cancelResult;
        if (StatisticsStatusEnum.CONFIRMED.getCode().equals(tjbbStatus)) {
            // This writes into the caller's bodyJson, because confirmStatisticTable reads sqbz
            // from the object it is given.
            bodyJson.put("sqbz", "2"); // 1-提交，2-撤销
            // When asyncFlag is not "1", confirmStatisticTable already queries its own batch, so
            // cancelResult may already be a query result.
            cancelResult = confirmStatisticTable(bodyJson);
        } else {
            cancelResult = sendStatisticTable(taxNo, "2");
        }
        // A null reply from either path is turned into a 0202 error asking the user to query
        // again.
        if (null == cancelResult) {
            return ResultContant.createJSONObject("0202", "撤销统计表失败,请重新查询统计表");
        }
        LOGGER.info("乐企-申请查询抵扣统计结果：{}-{}", taxNo, cancelResult);
        String batchNo = "";
        String asyncFlag = bodyJson.getString("asyncFlag");
        JSONObject queryRtn;
        if (ResultContant.isSuccess(cancelResult)) {
            // 申请状态成功后，立即查询一次，记录日志
            JSONObject data = cancelResult.getJSONObject("data");
            if (ObjectUtils.isEmpty(data)) {
                return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), "撤销统计表返回数据data为空");
            }
            batchNo = data.getString("pclsh");
            // The query below uses the same confirmed/unconfirmed split as the apply step, so each
            // batch number is checked on the API family that issued it.
            if (!"1".equals(asyncFlag)) {
                JSONObject param = new JSONObject();
                param.put("batchNo", batchNo);
                param.put("taxNo", taxNo);
                param.put("tjbz", "2"); //1-生成发票数据表，2-发票数据表撤销
                // This initial success object is always replaced by one of the two branches that
                // follow.
                queryRtn = ResultContant.createSuccessJSONObject();
                if (StatisticsStatusEnum.CONFIRMED.getCode().equals(tjbbStatus)) {
                    queryRtn = queryConfirmStatisticTable(param);
                } else {
                    queryRtn = queryStatisticTable(param);
                }
                if (ResultContant.isSuccess(queryRtn)) {
                    cancelResult = queryRtn;
                }
            }
        }
        return DeductionUtils.setBatchNo2Result(cancelResult, asyncFlag, batchNo);
    }


    /**
     * 发送生成统计表
     *
     * @param taxNo 纳税人识别号
     * @param sqbz  申请标志：1-提交申请，2-撤销申请
     * @return
     */
    private JSONObject sendStatisticTable(String taxNo, String sqbz) {
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("sqbz", sqbz); //申请标志：1-提交申请，2-撤销申请
        param.put("api_type", "SQCXDKTJ");
        return allEPostAppJson(param);
    }

    /**
     * 查询统计表
     *
     * @param param 查询参数
     * @return 查询结果
     */
    @Override
    public JSONObject queryStatisticTable(JSONObject param) {
        // A missing batchNo stops the query with a 0202 error before the gateway is called.
        if (StringUtils.isEmpty(param.getString("batchNo"))) {
            return ResultContant.createJSONObject("0202", "批次号不能为空");
        }
        // tjbz "1" selects the create mapping; any other value, including null, selects the cancel
        // mapping below.
        String applyFlag = param.getString("tjbz");

        JSONObject paramJson = new JSONObject();
        paramJson.put("pclsh", param.getString("batchNo"));
        paramJson.put("nsrsbh", param.getString("taxNo"));
        paramJson.put("api_type", "CXTJCLJG");

        JSONObject queryResult = allEPostAppJson(paramJson);
        // A null reply becomes a 0202 error, so the code below always works on a response object.
        if (queryResult == null) {
            return ResultContant.createJSONObject("0202", "获取统计表失败");
        }
        LOGGER.info("乐企-申请抵扣统计查询处理结果：{}-{}", param.getString("taxNo"), queryResult);

        if (ResultContant.isSuccess(queryResult)) {
            // errcode and description start as success values and are overwritten by the
            // status-code switch in the create branch.
            String errcode = "0000";
            String description = "统计成功";
            JSONObject data = queryResult.getJSONObject("data");
            if (data == null) {
                return ResultContant.createJSONObject("0202", "获取申请/撤销统计表失败返回数据为空");
            }
            String code = data.getString("code");
            // In the cancel branch only code "01" keeps the gateway reply, with isFinish set true
            // on its data. Every other code replaces the whole result with an error object, so the
            // isFinish value written afterwards is not part of what is returned.
            if (!"1".equals(applyFlag)) { // 撤销统计表的查询
                String isFinish = "false";
                switch (code) {
                    case "01":
                        isFinish = "true";
                        break;
                    case "03":
                        queryResult = ResultContant.createJSONObject("0203", "当期已确认,不可统计");
                        break;
                    case "04":
                        queryResult = ResultContant.createJSONObject("0204", "税号不存在");
                        break;
                    case "05":
                        queryResult = ResultContant.createJSONObject("0205", "未申请统计,不能撤销");
                        break;
                    case "06":
                        // Codes 05, 06 and 10 all map to errcode 0205 and differ only in message
                        // text.
                        queryResult = ResultContant.createJSONObject("0205", "已申报,不能撤销统计");
                        break;
                    case "10":
                        queryResult = ResultContant.createJSONObject("0205", "已确认统计,不能撤销");
                        break;
                    default:
                        queryResult = ResultContant.createJSONObject("0299", "其他异常");
                        break;
                }
                data.put("isFinish", isFinish.equals("true"));
                return queryResult;
            }
            // 构建临时字段
            JSONObject standardData = new JSONObject();
            String taxPeriod = data.getString("skssq");
            standardData.put("taxPeriod", taxPeriod);
            standardData.put("applyTime", data.getString("tjsj"));
            String createTjbbStatus = "";
            String updateTime = "";
            // Default flags: cancelling allowed, confirming not allowed, invoice selection
            // allowed, processing finished; only code "01" changes them.
            boolean isAllowQxTj = true;
            boolean isAllowQrtj = false;
            boolean isAllowGxInvoice = true;
            boolean isFinish = true;
            boolean allowChangeSsqBySeason = false;
            switch (code) {
                case "01":
                    // Code "01" normally means the table is created and awaits confirmation, so
                    // confirming is enabled and selection is closed.
                    createTjbbStatus = StatisticsStatusEnum.CREATED_CONFIRM.getCode();
                    isAllowQrtj = true;
                    isAllowGxInvoice = false;
                    // 根据日期判断是预生成-确认统计、待认证勾选
                    String curTaxPeriod = DateUtils.format(new Date(), "yyyyMM");
                    // When skssq equals the current month in yyyyMM form, the table is treated as
                    // pre-created, and both confirming and selection stay disabled.
                    if (taxPeriod.equals(curTaxPeriod)) {
                        createTjbbStatus = StatisticsStatusEnum.PRE_CREATED.getCode();
                        isAllowQrtj = false;
                        isAllowGxInvoice = false;
                    }

                    break;
                // Codes 02, 03, 04 and any others only change errcode and description; the flags
                // keep their defaults and the totals below are still built.
                case "02":
                    errcode = "0202";
                    description = "重复申请统计";
                    break;
                case "03":
                    errcode = "0203";
                    description = "当期已确认,不可统计";
                    break;
                case "04":
                    errcode = "0204";
                    description = "税号不存在";
                    break;
                default:
                    errcode = "0299";
                    description = "其他异常";
                    break;
            }
            // Each tjjg row becomes one statistics entry; rows whose fplx has no mapping in
            // convertInvoiceType are dropped.
            JSONArray tjxx = new JSONArray();
            JSONArray tjjg = data.getJSONArray("tjjg");
            if (!CollectionUtils.isEmpty(tjjg)) {
                for (int i = 0; i < tjjg.size(); i++) {
                    JSONObject tjInfo = tjjg.getJSONObject(i);
                    String fplx = tjInfo.getString("fplx");
                    String invoiceType = convertInvoiceType(fplx);
                    if (invoiceType != null) {
                        // StatisticService supplies a template for the invoice type, which is
                        // filled with the count hjfs and the deductible tax hjyxdkse.
                        JSONObject statistJson = StatisticService.getStatistJson(invoiceType);
                        statistJson.put("deductibleNum", tjInfo.getIntValue("hjfs"));
                        statistJson.put("deductibleAmount", tjInfo.getBigDecimal("hjyxdkse"));
                        tjxx.add(statistJson);
                    }

                }
            }
            // The same array is stored under both tjxx and tjInfoArr, so readers of either key see
            // identical content.
            standardData.put("tjxx", tjxx);
            standardData.put("tjInfoArr", tjxx);
            standardData.put("createTjbbStatus", createTjbbStatus);
            standardData.put("isFinish", isFinish);
            standardData.put("allowChangeSsqBySeason", allowChangeSsqBySeason);
            standardData.put("isAllowQxTj", isAllowQxTj);
            standardData.put("isAllowQrtj", isAllowQrtj);
            standardData.put("isAllowGxInvoice", isAllowGxInvoice);
            // updateTime is never set on this path and is always sent as an empty string.
            standardData.put("updateTime", updateTime);

            // These writes overwrite errcode, description and data on the gateway's own reply, so
            // its other top-level fields are kept.
            queryResult.put("errcode", errcode);
            queryResult.put("description", description);
            queryResult.put("data", standardData);
        } else if (queryResult != null && ErrorType.STATUS_HANDLING.getCode().equals(queryResult.getString("errcode"))) {
            // 统计中或取消中返回状态不完成
            JSONObject data = new JSONObject();
            // STATUS_HANDLING means the gateway is still working; it is reported as a success with
            // isFinish false. Any other failure is returned as the gateway sent it.
            data.put("isFinish", false);
            queryResult = ResultContant.createSuccessJSONObject(data);
        }
        return queryResult;
    }

    /**
     * 乐企-发票类型映射
     *
     * @param lqType
     * @return
     */
    private String convertInvoiceType(String lqType) {
        // Only the codes 0, 3, 5 and 6 are mapped; an empty or unknown code returns null, and the
        // caller skips that row.
        String type = null;
        if (StringUtils.isNotEmpty(lqType)) {
            switch (lqType) {
                case "0":
                    type = InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType();
                    break;
                case "3":
                    type = InputInvoiceTypeEnum.TOLL_ELECTRON.getAwsType();
                    break;
                case "5":
                    type = InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType();
                    break;
                case "6":
                    type = InputInvoiceTypeEnum.HGJKS.getAwsType();
                    break;
                default:
                    break;
            }
        }
        return type;
    }


    /**
     * 确认统计表
     *
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject confirmStatisticTable(JSONObject paramJson) {
        // An empty body and a blank tax number are rejected before the confirm request is sent.
        if (ObjectUtils.isEmpty(paramJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // sqbz defaults to "1", which submits, when it is absent or empty; cancelStatisticTable
        // sets "2" to undo a confirmation.
        String sqbz = Optional.ofNullable(paramJson.getString("sqbz"))
                .filter(StringUtils::isNotEmpty)
                .orElse("1");
        // 申请确认统计
        JSONObject result = sendConfirmStatisticTable(taxNo, sqbz);
        // A null reply from the confirm request becomes a 0202 error.
        if (result == null) {
            return ResultContant.createJSONObject("0202", "确认统计表失败");
        }
        LOGGER.info("确认统计表结果:{}-{}", taxNo, result);
        String batchNo = "";
        String asyncFlag = paramJson.getString("asyncFlag");
        if (ResultContant.isSuccess(result)) {
            // 申请状态成功后，立即查询一次，记录日志
            JSONObject data = result.getJSONObject("data");
            if (ObjectUtils.isEmpty(data)) {
                return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), "确认统计表返回数据data为空");
            }
            batchNo = data.getString("pclsh");
            // 立即查询结果
            if (!"1".equals(asyncFlag)) {
                // The caller's object is cleared and refilled with only batchNo and taxNo; callers
                // that reuse it afterwards see just these two keys.
                paramJson.clear();
                paramJson.put("batchNo", batchNo);
                paramJson.put("taxNo", taxNo);
                // Unlike the create path, the query result replaces the apply result here even
                // when the query fails.
                result = queryConfirmStatisticTable(paramJson);
            }
        }
        return DeductionUtils.setBatchNo2Result(result, asyncFlag, batchNo);
    }

    /**
     * 乐企接口提交统计表确认
     *
     * @param taxNo 纳税人识别号
     * @param sqbz  申请标志：1-提交，2-撤销
     */
    private JSONObject sendConfirmStatisticTable(String taxNo, String sqbz) {
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        // A null sqbz is sent as "1", the submit flag.
        param.put("sqbz", Optional.ofNullable(sqbz).orElse("1"));
        param.put("api_type", "SQQRDKTJ");
        JSONObject result = allEPostAppJson(param);
        LOGGER.info("乐企-申请确认抵扣统计：{}", result);
        return result;
    }

    /**
     * 查询确认统计表
     *
     * @param param
     * @return
     */
    @Override
    public JSONObject queryConfirmStatisticTable(JSONObject param) {
        // A missing batchNo stops the query with a 0202 error before the gateway is called.
        if (StringUtils.isEmpty(param.getString("batchNo"))) {
            return ResultContant.createJSONObject("0202", "批次流水号不能为空");
        }
        // 申请获取处理结果
        JSONObject paramJson = new JSONObject();
        paramJson.put("nsrsbh", param.getString("taxNo"));
        paramJson.put("pclsh", param.getString("batchNo"));
        paramJson.put("api_type", "CXQRTJCLJG");
        JSONObject queryResult = allEPostAppJson(paramJson);
        LOGGER.info("乐企-查询确认抵扣统计处理结果：{}-{}", param.getString("taxNo"), queryResult);

        if (ResultContant.isSuccess(queryResult)) {
            JSONObject data = queryResult.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                String jgzt = data.getString("jgzt");
                if (StringUtils.isEmpty(jgzt)) {
                    return ResultContant.createJSONObject("0202", "返回统计状态为空");
                }
                // jgzt "01" means confirmation finished; the gateway reply is returned with
                // isFinish true added to its data.
                if ("01".equals(jgzt)) {
                    data.put("isFinish", true);
                    return queryResult;
                }
                // Every other status becomes a 0202 error with a status-specific message; the
                // default branch covers codes not listed.
                switch (jgzt) {
                    case "07":
                        queryResult = ResultContant.createJSONObject("0202", "确认失败,未申请统计");
                        break;
                    case "08":
                        queryResult = ResultContant.createJSONObject("0202", "确认失败,不能重复确认");
                        break;
                    case "04":
                        queryResult = ResultContant.createJSONObject("0202", "税号不存在");
                        break;
                    case "09":
                        queryResult = ResultContant.createJSONObject("0202", "不符合确认条件(当前月与属期相等时)");
                        break;
                    case "10":
                        queryResult = ResultContant.createJSONObject("0202", "已确认统 计不能撤销");
                        break;
                    case "99":
                        queryResult = ResultContant.createJSONObject("0202", "其他异常");
                        break;
                    default:
                        queryResult = ResultContant.createJSONObject("0202", "确认失败");
                        break;
                }

            } else {
                // A success reply without data is reported as a 0202 error.
                queryResult = ResultContant.createJSONObject("0202", "返回数据为空");
            }
        } else if (queryResult != null && ErrorType.STATUS_HANDLING.getCode().equals(queryResult.getString("errcode"))) {
            // 统计中或取消中返回状态不完成
            JSONObject data = new JSONObject();
            // A still-processing reply becomes a success with isFinish false; other failures are
            // returned unchanged.
            data.put("isFinish", false);
            queryResult = ResultContant.createSuccessJSONObject(data);
        }
        return queryResult;
    }


    /**
     * 通知国家平台批量更新发票抵扣勾选
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // syncGetTaxperiod comes from the base class; an empty period stops the selection. The
        // period is stored on bodyJson only, and the gateway request below does not carry it.
        String taxPeriod = syncGetTaxperiod(taxNo);
        if (StringUtils.isEmpty(taxPeriod)) {
            return ResultContant.createJSONObject("0202", "勾选失败:获取当前税期失败");
        }
        bodyJson.put("taxPeriod", taxPeriod);
        JSONArray invoices = bodyJson.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject("0202", "参数错误");
        }
        // deductibleMode maps to gxlxDm as 1 to 01, -1 to 02, 4 to 03 and -4 to 04; any other
        // value leaves gxlxDm empty.
        String deductibleMode = bodyJson.getString("deductibleMode");// 抵扣方式
        String gxlxDm = "";
        switch (deductibleMode) {
            case "1":
                gxlxDm = "01";
                break;
            case "-1":
                gxlxDm = "02";
                break;
            case "4":
                gxlxDm = "03";
                break;
            case "-4":
                gxlxDm = "04";
                break;
            default:
                break;
        }
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("gxlxDm", gxlxDm); // 根据前端传的
        // billType "1" means customs payment documents and anything else means invoices; each
        // builder fills the detail array and sets api_type.
        if ("1".equals(bodyJson.getString("billType"))) {
            gxCustomParam(param, invoices, deductibleMode);
        } else {
            gxNormalParam(param, invoices, deductibleMode);
        }
        JSONObject result = allEPostAppJson(param);
        LOGGER.info("乐企-批量上传抵扣(发票或海关缴款书)：{}-{}", taxNo, result);
        // On success, pclsh is copied into data as batchNo so callers can pass it to
        // gxInvoicesQuery.
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            data.put("batchNo", data.getString("pclsh"));
        }
        return result;
    }

    /**
     * 封装发票更新抵扣勾选信息
     *
     * @param param
     * @param invoices
     * @param deductibleMode
     */
    private void gxNormalParam(JSONObject param, JSONArray invoices, String deductibleMode) {
        JSONArray fpmx = new JSONArray();
        // The right side of the purpose pair is "2" for non-deductible use, which is when a
        // non-deductible type must be sent per row.
        Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
        String yt = deductionPurposePair.getRight();

        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject info = new JSONObject();
            // Each row carries the issue date as yyyyMMdd, the invoice code, the invoice number
            // and the gateway's invoice type code.
            info.put("kprq", DateUtils.format(invoice.getDate("invoiceDate"), "yyyyMMdd"));
            info.put("fpdm", invoice.getString("invoiceCode"));
            info.put("fphm", invoice.getString("invoiceNo"));
            String awsInvoiceType = invoice.getString("invoiceType");
            // The stored type string is converted to the internal type id and then to the
            // gateway's fplx code.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
            info.put("fplx", InputInvoiceTypeEnum.getLqInvoiceType(invoiceType));
            if ("2".equals(yt)) {
                // 不可抵扣类型:1-超标，2-其他，3-简易计税方式,4-购进旅客身份信息,5-其他
                String notDeductibleType = invoice.getString("notDeductibleType");
                info.put("bdklx", notDeductibleType);
                // Non-deductible type "5" must also carry a reason, so the fixed text "其他" is
                // added.
                if ("5".equals(notDeductibleType)) {
                    info.put("bdkyy", "其他");
                }
            }
            fpmx.add(info);
        }
        param.put("fpmx", fpmx);
        param.put("api_type", "PLFPDKGX");
    }

    /**
     * 封装海关缴款书更新抵扣勾选信息
     */
    private void gxCustomParam(JSONObject param, JSONArray invoices, String deductibleMode) {
        JSONArray fpmx = new JSONArray();
        Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
        String yt = deductionPurposePair.getRight();

        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject info = new JSONObject();
            // Customs rows carry only the document number jkshm and the fill date tfrq, with no
            // code or invoice type.
            info.put("jkshm", invoice.getString("invoiceNo"));
            info.put("tfrq", DateUtils.format(invoice.getDate("invoiceDate"), "yyyyMMdd"));
            if ("2".equals(yt)) {
                // 不可抵扣类型 1-超标，2-其他，3-简易计税方式,4-购进旅客身份信息,5-其他
                String notDeductibleType = invoice.getString("notDeductibleType");
                info.put("bdklx", notDeductibleType);
                if ("5".equals(notDeductibleType)) {
                    info.put("bdkyy", "其他");
                }
            }
            fpmx.add(info);
        }
        // The customs rows go under hgjksmx and use their own batch-selection api_type.
        param.put("hgjksmx", fpmx);
        param.put("api_type", "PLHGJKSDKGX");
    }

    /**
     * 查询抵扣勾选处理情况
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // batchNo is passed to the gateway as given; it is not checked here.
        String batchNo = bodyJson.getString("batchNo");
        // 1-海关缴款书，其他-发票
        String billType = bodyJson.getString("billType");

        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("pclsh", batchNo);
        // billType "1" queries customs selection results and anything else queries invoice
        // selection results.
        if ("1".equals(billType)) {
            param.put("api_type", "CXHGJKSDKGXCLJG");
        } else {
            param.put("api_type", "CXFPDKGXCLJG");
        }
        JSONObject result = allEPostAppJson(param);
        LOGGER.info("乐企-查询抵扣勾选处理结果(发票或海关缴款书)：{}-{}", taxNo, result);
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            JSONArray success = new JSONArray();
            JSONArray fail = new JSONArray();
            JSONArray handling = new JSONArray();
            JSONArray invoicesData = null;
            if ("1".equals(billType)) {
                invoicesData = data.getJSONArray("hgjksmx");
            } else {
                invoicesData = data.getJSONArray("fpmx");
            }
            // Without a detail array, the raw gateway result is returned unchanged.
            if (invoicesData == null) {
                return result;
            }
            for (int i = 0; i < invoicesData.size(); i++) {
                JSONObject invoice = invoicesData.getJSONObject(i);
                JSONObject invoiceParam = new JSONObject();
                // A row with a jkshm is a customs document, so its number becomes invoiceNo and
                // invoiceCode is left empty.
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
                    invoiceParam.put("invoiceCode", "");
                    invoiceParam.put("invoiceNo", invoice.get("jkshm"));
                } else {
                    invoiceParam.put("invoiceCode", invoice.get("fpdm"));
                    invoiceParam.put("invoiceNo", invoice.get("fphm"));
                }
                invoiceParam.put("invoiceDate", invoice.get("kprq"));
                invoiceParam.put("selectDate", invoice.get("gxsj"));
                String selectResult = "";
                // cljg maps to a select result: 01 to 1, 02 to 2, 03 to 3, 04 to 5, 05 to 20, 06
                // to 19, 07 to 10, anything else to 34. Only "1" counts as success and every other
                // value goes to fail; handling always stays empty.
                String cljg = invoice.getString("cljg");
                if ("01".equals(cljg)) {
                    selectResult = "1";
                } else if ("02".equals(cljg)) {
                    selectResult = "2";
                } else if ("03".equals(cljg)) {
                    selectResult = "3";
                } else if ("04".equals(cljg)) {
                    selectResult = "5";
                } else if ("05".equals(cljg)) {
                    selectResult = "20";
                } else if ("06".equals(cljg)) {
                    selectResult = "19";
                } else if ("07".equals(cljg)) {
                    selectResult = "10";
                } else {
                    selectResult = "34";
                }
                if ("1".equals(selectResult)) {
                    success.add(invoiceParam);
                } else {
                    fail.add(invoiceParam);
                }
                // Clearing data removes only its map entries; invoicesData still holds its own
                // reference to the array, so the loop goes on. With an empty array, data keeps the
                // raw gateway fields.
                data.clear();
                data.put("success", success);
                data.put("fail", fail);
                data.put("handling", handling);
            }
        }
        LOGGER.info("LQ-gxInvoicesQuery result :{}-{}", taxNo, result);
        return result;
    }

    /**
     * 乐企未提供
     *
     * @param taxNo     税号
     * @param taxPeriod 所属期
     * @return
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod) {
        // Historic statistics come from stored period invoices through DeductStatisticsService,
        // not from the gateway.
        return DeductStatisticsService.queryTaxPeriodInvoices(taxNo, taxPeriod);
    }

    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
        // This overload returns null for every call, so callers must handle a null result.
        return null;
    }

    /**
     * 未提供
     *
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {
        // Returns null for every call; no gateway operation exists for refund statistics here.
        return null;
    }

    /**
     * 无对应接口
     *
     * @param paramJson
     * @return
     */
    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
        // Returns null for every call.
        return null;
    }

    @Override
    public JSONObject applyFullInvoice(JSONObject paramJson) {
        // Delegates to the base class implementation unchanged.
        return super.applyFullInvoice(paramJson);
    }

    @Override
    public JSONObject downFullInvoice(JSONObject paramJson) {
        // Delegates to the base class implementation unchanged.
        return super.downFullInvoice(paramJson);
    }

    /**
     * 获取当前抵扣统计表中的所有发票
     *
     * @param taxNo
     * @return
     */
    public JSONObject quereyCurrDeductInvoices(String taxNo) {

        // 取进项
        JSONObject resultVat = quereyCurrDeductInvoices(taxNo, false);
        // Invoices are fetched first; a failure is returned at once and the customs request is not
        // made.
        if (!ResultContant.isSuccess(resultVat)) {
            return resultVat;
        }
        // 取海关
        JSONObject resultHgjks = quereyCurrDeductInvoices(taxNo, true);
        // A customs failure is returned instead of the invoice data already fetched.
        if (!ResultContant.isSuccess(resultHgjks)) {
            return resultHgjks;
        }
        // 两个结果拼接下
        JSONArray data = resultVat.getJSONArray("data");
        // Customs rows are appended to the invoice result's data array, and that invoice result is
        // returned; for example 3 invoice rows plus 2 customs rows give 5.
        data.addAll(resultHgjks.getJSONArray("data"));

        return resultVat;
    }

    public JSONObject quereyCurrDeductInvoices(String taxNo, boolean isCustom) {
        // The request starts at page 1 through cxym; downSurplusInvoice later changes cxym on this
        // same object.
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("cxym", 1);
        param.put("api_type", "HQDQSKSSQFPDKGXCLJG");// 获取当期发票数据
        if (isCustom) {
            // For customs documents, the invoice api_type set just above is replaced.
            param.put("api_type", "HQDQSKSSQHGJKSDKGXCLJG");// 获取当期海关数据
        }
        JSONObject result = allEPostAppJson(param);
        // A failed first page is returned as is, with the gateway's own data.
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONArray items = new JSONArray();
        // 1、先获取第一页
        JSONObject data = result.getJSONObject("data");
        // zys is the total page count. When it is 0 there are no rows, and data becomes an empty array.
        int pageNum = data.getIntValue("zys");
        if (pageNum == 0) {
            result.put("data", new JSONArray());
            return result;
        }
        // First-page rows are read from fpmx and, if that is empty, from jkshm.
        JSONArray fpmx = data.getJSONArray("fpmx");
        if (CollectionUtils.isEmpty(fpmx)) {
            fpmx = data.getJSONArray("jkshm");
        }
        if (!CollectionUtils.isEmpty(fpmx)) {
            items.addAll(fpmx);
        }

        // 2、循环 pageNum 获取剩余页数
        if (pageNum >= 2) {
            // Pages 2 through zys are fetched into items; for example zys 3 makes two more calls,
            // for pages 2 and 3. Any failed page aborts the whole read.
            JSONObject surplusResult = downSurplusInvoice(param, pageNum, items);
            if (!ResultContant.isSuccess(surplusResult)) {
                return surplusResult;
            }
        }

        // 转换下编码
        JSONArray invoices = new JSONArray();
        // Each raw row is converted to the internal invoice field names.
        for (int i = 0; i < items.size(); i++) {
            JSONObject json = items.getJSONObject(i);
            JSONObject invoice = new JSONObject();
            invoice.put("invoiceDate", json.getString("kprq"));// 开票日期
            invoice.put("invoiceCode", json.getString("fpdm"));// 发票代码
            invoice.put("invoiceNo", json.getString("fphm"));// 发票号码
            // Customs rows overwrite invoiceNo and invoiceDate with jkshm and tfrq, and also set
            // customDeclarationNo.
            if (isCustom) {
                invoice.put("invoiceNo", json.getString("jkshm"));// 海关代征缴款书编号
                invoice.put("customDeclarationNo", json.getString("jkshm"));
                invoice.put("invoiceDate", json.getString("tfrq"));// 海关缴款书填发日期
            }
            invoice.put("taxPeriod", json.getString("skssq"));// 所属期
            invoice.put("selectTime", json.getString("gxsj"));// 勾选时间
            // 发票状态，8 按 3 处理
            String fpzt = json.getString("fpzt");
            if ("8".equals(fpzt)) {
                fpzt = "3";
            }
            invoice.put("invoiceStatus", fpzt);
            String sdzt = json.getString("sdzt");// 特殊税务状态，02-异常发票
            // sdzt "02" overrides the status with "6", whatever fpzt was.
            if ("02".equals(sdzt)) {
                invoice.put("invoiceStatus", "6");
            }
            // The flag starts at 0 and only hxyt values 1 and 6 change it below.
            invoice.put("authenticateFlag", "0");// 认证标志 0-未认证 1-已认证 2-认证失败
            String hxyt = json.getString("hxyt"); // 核销用途
            // deductionPurpose;// 抵扣用途 1-抵扣 2-不抵扣
            if ("4".equals(hxyt) || "6".equals(hxyt)) {
                invoice.put("deductionPurpose", "2");
                if ("6".equals(hxyt)) {
                    invoice.put("authenticateFlag", "2");// 认证失败
                }
            } else if ("1".equals(hxyt)) {
                invoice.put("deductionPurpose", hxyt);
                invoice.put("authenticateFlag", "1");// 已认证
            }

            invoices.add(invoice);
        }

        // data is replaced by the converted array, which the single-argument overload relies on
        // when it merges the two results.
        result.put("data", invoices);
        return result;
    }

    private JSONObject downSurplusInvoice(JSONObject param, int pageNum, JSONArray items) {
        // Stays null if pageNum is below 2; the only caller calls this only when pageNum is at
        // least 2.
        JSONObject result = null;
        // 第一页已获取，从第二页开始
        for (int currentPage = 2; currentPage <= pageNum; currentPage++) {
            // This changes the caller's request object, so afterwards param holds the last page
            // number requested.
            param.put("cxym", currentPage);
            result = allEPostAppJson(param);
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                JSONArray fpmx = data.getJSONArray("fpmx");// 进项
                if (CollectionUtils.isEmpty(fpmx)) {
                    fpmx = data.getJSONArray("jkshm");// 海关
                }
                if (!CollectionUtils.isEmpty(fpmx)) {
                    items.addAll(fpmx);
                }
            } else {
                // The first failing page is returned at once; rows from earlier pages are already
                // in items, but the caller discards them.
                return result;
            }
        }
        // Returns the last page's reply, which the caller uses only for its success check.
        return result;
    }

    @Override
    public JSONObject applyInvoiceFile(JSONObject param) {
        // A null or empty body and an empty invoice list both return error 0001.
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject("0001", "参数为空");
        }
        JSONArray invoices = param.getJSONArray("invoices");
        if (invoices == null || invoices.isEmpty()) {
            return ResultContant.createJSONObject("0001", "参数为空");
        }
        // The tax number is not checked; it is sent both as nsrsbh and as sqrsbh on each row.
        String taxNo = param.getString("taxNo");

        JSONObject apiParam = new JSONObject();
        apiParam.put("nsrsbh", taxNo);
        apiParam.put("api_type", "FPWJSQXZ");
        JSONArray reqInvoices = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject reqInvoice = new JSONObject();
            reqInvoice.put("sqrsbh", taxNo);
            // Each row sends invoiceNo and invoiceDate as given, without reformatting.
            reqInvoice.put("fphm", invoice.getString("invoiceNo"));
            reqInvoice.put("kprq", invoice.getString("invoiceDate"));
            reqInvoices.add(reqInvoice);
        }
        apiParam.put("reqInvoices", reqInvoices);

        // This call uses downXmlFile rather than allEPostAppJson, so it repeats the canned
        // unit-test response check here.
        String unitTestResult = CommonUtils.getUnitTestResult("Lq-", "FPWJSQXZ");
        if (StringUtils.isNotEmpty(unitTestResult)) {
            return JSONObject.parseObject(unitTestResult);
        }

        JSONObject downloadResult = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm",
                "DeductApiService", "downXmlFile", new Object[]{apiParam});
        LOGGER.info("乐企-下载发票xml文件申请：{}-{}", taxNo, downloadResult);

        JSONObject result = ResultContant.createSuccessJSONObject();
        JSONObject resultData = new JSONObject();
        // A failed download request is returned as the gateway sent it.
        if (!ResultContant.isSuccess(downloadResult)) {
            return downloadResult;
        }
        JSONObject data = downloadResult.getJSONObject("data");
        // The gateway's lsh becomes batchNo, and this new success object carries nothing else.
        resultData.put("batchNo", data.getString("lsh"));
        result.put("data", resultData);

        return result;
    }

    /**
     * 解压zip数据，返回文件名与文件内容的映射
     *
     * @param zipData
     * @return
     */
    public Map<String, byte[]> decompress(byte[] zipData) {
        // Null or empty input returns null rather than an empty map.
        if (zipData == null || zipData.length == 0) {
            return null;
        }
        Map<String, byte[]> sources = new HashMap<>();
        ZipInputStream zip = null;
        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(zipData);
            // 开始解压
            zip = new ZipInputStream(bis);
            ZipEntry entry;
            // 循环读出压缩包内所有文件及文件夹
            while ((entry = zip.getNextEntry()) != null) {
                // Reads the current entry up to its end; a directory entry yields an empty byte
                // array.
                byte[] entryBytes = getByte(sources, zip, entry);
                // Entries are keyed by name, so a later entry with the same name replaces an
                // earlier one.
                sources.put(entry.getName(), entryBytes);
            }
            return sources;

        } catch (Exception ex) {
            // Any error discards the entries read so far and returns null.
            return null;
        } finally {
            // Both streams are closed in the finally block, and errors raised while closing are
            // ignored.
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception ex) {
                    // nothing
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception ex) {
                    // nothing
                }
            }
        }
    }

    private byte[] getByte(Map<String, byte[]> sources, ZipInputStream zip, ZipEntry entry) throws IOException {
        // Copies through a 1024-byte buffer; read returns -1 at the end of the current entry, not
        // the end of the archive.
        byte[] buf = new byte[1024];
        int num = -1;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            while ((num = zip.read(buf, 0, buf.length)) != -1) {
                bos.write(buf, 0, num);
            }
            return bos.toByteArray();
        }
    }

    public JSONObject allEPostAppJson(JSONObject param) {
        // Sends to the default DeductApiService.
        return allEPostAppJson(param, "DeductApiService");
    }

    /**
     * 发送请求到远程服务
     *
     * @param param 包含请求参数的JSON对象
     * @return 远程服务返回的JSON对象
     */
    public JSONObject allEPostAppJson(JSONObject param, String serviceName) {
        // A canned response keyed by "Lq-" plus the api_type, when present, is parsed and returned
        // without calling the service.
        String unitTestResult = CommonUtils.getUnitTestResult("Lq-", param.getString("api_type"));
        if (StringUtils.isNotEmpty(unitTestResult)) {
            return JSONObject.parseObject(unitTestResult);
        }
        // Calls the "send" method of the named service in the imc/bdm application and casts the
        // reply to JSONObject.
        return (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm", serviceName, "send", new Object[]{param});
    }
}
