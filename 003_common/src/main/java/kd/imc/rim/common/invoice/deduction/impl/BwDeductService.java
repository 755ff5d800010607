/*
 * Adapts the generic DeductService operations to the Bw remote service: each operation builds a
 * JSON body, posts it through postBwRequest under a fixed method name, and turns the reply's
 * success, model and message fields into the caller's errcode, description and data shape. The
 * statistic-table operations map remote status codes to a createTjbbStatus code plus three
 * permission flags. createStatisticTable calls getStatisticTable again for the table rows, and
 * cancelStatisticTable routes to either the create or the confirm call with task_type 2.
 * gxInvoices submits a batch and returns a task number as batchNo, which gxInvoicesQuery later
 * sends back as task_no. The history query gathers two paged lists through postFunction and
 * normalises every row with convertInvoiceMainInfo.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.AisinoConvertUtil;
import kd.imc.rim.common.utils.BwService;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Each instance keeps no state of its own beyond the inherited orgId. Each remote call opens a new
 * BwService inside postBwRequest, so calls on one instance share no connection state.
 */
public class BwDeductService extends DeductService {

    /**
     * Static because convertInvoiceMainInfo is static and logs through it as well.
     */
    private static Log LOGGER = LogFactory.getLog(BwDeductService.class);

    public BwDeductService(Long orgId) {
        // Only stores the organisation id in the inherited field, so the object is ready for any
        // operation right after construction.
        super.orgId = orgId;
    }

    /**
     * Returns the open tax period for one tax number as skssq, built by concatenating period_year
     * and period_month exactly as the reply gives them. A four-digit year and a two-digit month
     * give a six-character yyyyMM string. No padding is added here, so a one-digit month would
     * yield five characters.
     */
    @Override
    public JSONObject queryTaxperiod(String taxNo) {

        JSONObject param = new JSONObject();
        param.put("tax_no", taxNo);
        // The request body holds only tax_no; the reply's model carries the period fields.
        JSONObject result = postBwRequest("InputTaxperiodQuery", JSONObject.toJSONString(param));
        // A null reply means postBwRequest caught an exception. Every caller in this class maps
        // that case to 0206 instead of failing.
        if (result == null) {
            return ResultContant.createJSONObject("0206", "接口调用出错");
        }
        // On success the model object is read directly, so the period fields are expected inside
        // it.
        if (result.getBoolean("success")) {
            JSONObject model = result.getJSONObject("model");
            String year = model.getString("period_year");
            String month = model.getString("period_month");
            String skssq = year + month;
            JSONObject data = new JSONObject();
            data.put("skssq", skssq);
            return ResultContant.createSuccessJSONObject(data);
        }
        // Failure pattern repeated across the class: the remote error_code and error_message from
        // the message object become the result's code and text unchanged.
        return ResultContant.createJSONObject(result.getJSONObject("message").getString("error_code"),
                result.getJSONObject("message").getString("error_message"));
    }

    /**
     * Always refuses with 0001. Per the message, this data is pulled incrementally by a scheduled
     * task instead of on demand.
     */
    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        return ResultContant.createJSONObject("0001", "百望暂不支持该功能，由定时任务定时获取增量数据");
    }

    /**
     * Reads the statistic status for the current period and translates it into the standard
     * fields: taxPeriod, createTjbbStatus, the cancel/confirm/select flags and the per-type rows
     * under tjxx and tjInfoArr. These are written into the remote reply object itself, so the
     * reply's own fields such as success and model stay beside them.
     */
    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        // A blank tax number stops here with TAX_NO_NULL before any remote work.
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // The period comes from syncGetTaxperiod. An empty result stops with 0202 before the
        // statistics request is made.
        String period = syncGetTaxperiod(taxNo);
        if (StringUtils.isEmpty(period)) {
            return ResultContant.createJSONObject("0202", "勾选失败:获取当前税期失败");
        }
        JSONObject param = new JSONObject();
        param.put("period", period);
        param.put("buyer_tax_no", taxNo);
        // The status query is keyed by period and buyer_tax_no, unlike the period query, which
        // uses tax_no.
        JSONObject resultJson = postBwRequest("InputDeductionGetstatistatus", param.toJSONString());

        if (resultJson == null) {
            return ResultContant.createJSONObject("0206", "接口调用出错");
        }
        LOGGER.info("百望查询统计表返回:{}-{}", taxNo, resultJson);
        // When success is true but model is null, the reply is returned untouched, without
        // errcode, description or data.
        if (resultJson.getBoolean("success")) {
            JSONObject data = resultJson.getJSONObject("model");
            String errcode = "0000";
            String description = "统计成功";
            if (data != null) {
                JSONObject standardData = new JSONObject();
                String taxPeriod = data.getString("period");
                standardData.put("taxPeriod", taxPeriod);
                // Starting values: cancel allowed, confirm not allowed, invoice selection allowed,
                // season change off. A statstatus outside the listed codes keeps these and leaves
                // createTjbbStatus empty.
                String createTjbbStatus = "";
                // 可作废统计
                boolean isAllowQxTj = true;
                // 可确认统计
                boolean isAllowQrtj = false;
                // 可勾选发票
                boolean isAllowGxInvoice = true;
                // 可按季度切换所属期
                boolean allowChangeSsqBySeason = false;
                // Example: statstatus 5 gives CONFIRMED with only cancel allowed. Statstatus 0
                // gives 01 with all three flags false except selection. Statstatus 1, 4, 9 or 10
                // give 21 with every flag false.
                String tjbz = data.getString("statstatus");
                if ("0".equals(tjbz)) {
                    createTjbbStatus = "01";
                    // 生成统计后不能再重复生成，需要取消统计
                    isAllowQxTj = false;
                } else if (
                        "1".equals(tjbz) || "4".equals(tjbz) || "9".equals(tjbz) || "10"
                                .equals(tjbz)) {
                    createTjbbStatus = "21";
                    // 不能确认统计
                    isAllowQrtj = false;
                    // 不能勾选发票
                    isAllowGxInvoice = false;
                    isAllowQxTj = false;
                } else if ("2".equals(tjbz)) {
                    // 预统计
                    createTjbbStatus = "02";
                    isAllowQrtj = true;
                    // 预统计状态不能勾选发票
                    isAllowGxInvoice = false;
                    // 所属期为当月的预统计
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
                    // Today's month as yyyyMM is compared with the period in the reply. For
                    // example, when the reply's period equals the current month, status 2 becomes
                    // PRE_CREATED_AGAIN with confirm switched back off.
                    String format = dateFormat.format(new Date());
                    if (format.equals(taxPeriod)) {
                        createTjbbStatus = StatisticsStatusEnum.PRE_CREATED_AGAIN.getCode();
                        isAllowQrtj = false;
                        isAllowGxInvoice = false;
                    }
                } else if ("5".equals(tjbz)) {
                    // 已确认
                    createTjbbStatus = StatisticsStatusEnum.CONFIRMED.getCode();
                    isAllowQrtj = false;
                    isAllowGxInvoice = false;
                    isAllowQxTj = true;
                }
                // allowChangeSsqBySeason is never set to true on any branch, and updateTime is
                // always an empty string.
                standardData.put("allowChangeSsqBySeason", allowChangeSsqBySeason);
                standardData.put("createTjbbStatus", createTjbbStatus);
                standardData.put("isAllowQxTj", isAllowQxTj);
                standardData.put("isAllowQrtj", isAllowQrtj);
                standardData.put("isAllowGxInvoice", isAllowGxInvoice);
                standardData.put("updateTime", "");
                // Each stat_list row is one invoice type's totals. When the list is absent,
                // neither tjxx nor tjInfoArr is written.
                JSONArray statList = data.getJSONArray("stat_list");
                // 统计信息
                if (statList != null) {
                    JSONArray tjInfoArr = new JSONArray();
                    for (int i = 0; i < statList.size(); i++) {
                        JSONObject detail = statList.getJSONObject(i);
                        JSONObject tjInfo = new JSONObject();
                        String invoiceType = convertAwsType(detail.getString("invoice_type"));
                        // Types that convertAwsType does not know map to an empty string and are
                        // dropped, so tjxx can hold fewer rows than stat_list.
                        if (StringUtils.isEmpty(invoiceType)) {
                            continue;
                        }
                        tjInfo.put("invoiceType", invoiceType);
                        // Remote names map as follows: invoice_count and invoice_account become
                        // deductibleNum and deductibleAmount, the effective tax becomes
                        // deductibleTax, and the _nondeductible variants fill the unDeductible
                        // fields.
                        tjInfo.put("deductibleNum", detail.getInteger("invoice_count"));
                        tjInfo.put("deductibleAmount", detail.getBigDecimal("invoice_account"));
                        tjInfo.put("deductibleTax", detail.getBigDecimal("invoice_tax_effective"));
                        tjInfo.put("unDeductibleNum", detail.getInteger("invoice_count_nondeductible"));
                        tjInfo.put("unDeductibleAmount", detail.getBigDecimal("invoice_account_nondeductible"));
                        tjInfo.put("unDeductibleTax", detail.getBigDecimal("invoice_tax_effective_nondeductible"));
                        tjInfoArr.add(tjInfo);
                    }
                    // Both keys hold the same JSONArray instance, so a change made through one is
                    // visible through the other.
                    standardData.put("tjxx", tjInfoArr);
                    standardData.put("tjInfoArr", tjInfoArr);
                }
                // Any reply with success and a model gets 0000 here, whatever statstatus it
                // carried.
                resultJson.put("errcode", errcode);
                resultJson.put("description", description);
                resultJson.put("data", standardData);

            }
            return resultJson;
        }
        return ResultContant.createJSONObject(resultJson.getJSONObject("message").getString("error_code"),
                resultJson.getJSONObject("message").getString("error_message"));

    }

    /**
     * 百望类型 -> AWS类型，未知类型返回空串
     */
    private static String convertAwsType(String invoice_type) {
        // Maps the remote invoice type code to the AWS code, for example 01 to 4 and 31 to 27.
        // Every other code gives an empty string, which callers treat as unknown.
        switch (invoice_type) {
            case "01":
                return "4";
            case "03":
                return "12";
            case "08":
                return "2";
            case "14":
                return "15";
            case "17":
                return "21";
            case "31":
                return "27";
            default:
                return "";
        }
    }

    /**
     * Sends a create or cancel request for the statistic table in the current period, decided by
     * task_type (default 1). It maps the first result's result_code to the standard status and
     * flags, fetches the table rows through getStatisticTable, and sets errcode and description
     * through putErrCode.
     */
    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        // Rejects a null or empty body with PARAM_NULL before reading any field.
        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String taxPeriod = syncGetTaxperiod(taxNo);
        if (StringUtils.isEmpty(taxPeriod)) {
            return ResultContant.createJSONObject("0202", "勾选失败:获取当前税期失败");
        }
        JSONObject param = new JSONObject();
        // 生成统计还是取消 (1生成,2取消)
        String task_type = bodyJson.getString("task_type");
        if (StringUtils.isEmpty(task_type)) {
            task_type = "1";
        }
        param.put("task_type", task_type);
        JSONArray taxNoInfos = new JSONArray();
        JSONObject info = new JSONObject();
        info.put("buyer_tax_no", taxNo);
        info.put("period", taxPeriod);
        taxNoInfos.add(info);
        // The remote call accepts a list of tax-number and period pairs; this code always sends
        // exactly one.
        param.put("tax_no_infos", taxNoInfos);
        JSONObject resultJson = postBwRequest("InputDeductionRstatcreateorcancel", param.toJSONString());
        if (resultJson == null) {
            return ResultContant.createJSONObject("0206", "接口调用出错");
        }
        LOGGER.info("百望生成/撤销(实时)统计表返回:{}-{}", taxNo, resultJson);
        if (resultJson.getBoolean("success")) {
            // model is an array here; only its first element is read, which matches the single
            // entry sent in tax_no_infos.
            JSONArray modelArray = resultJson.getJSONArray("model");
            if (modelArray != null) {
                JSONObject data = modelArray.getJSONObject(0);
                JSONObject standardData = new JSONObject();
                String period = data.getString("period");
                standardData.put("taxPeriod", period);
                String createTjbbStatus = "";
                // 可作废统计
                boolean isAllowQxTj = true;
                // 可确认统计
                boolean isAllowQrtj = false;
                // 可勾选发票
                boolean isAllowGxInvoice = true;
                // 可按季度切换所属期
                boolean allowChangeSsqBySeason = false;
                String tjbz = data.getString("result_code");
                // Codes 0 and 2 give 21 with every flag false; codes 1, 3 and 4 give 02 with
                // confirm allowed. Every other code, including the error codes putErrCode maps,
                // falls into the final branch and gives 01.
                if ("0".equals(tjbz) || "2".equals(tjbz)) {
                    createTjbbStatus = "21";
                    // 不能确认统计
                    isAllowQrtj = false;
                    // 不能勾选发票
                    isAllowGxInvoice = false;
                    isAllowQxTj = false;
                } else if ("1".equals(tjbz) || "3".equals(tjbz) || "4".equals(tjbz)) {
                    createTjbbStatus = "02";
                    // 预统计状态可确认统计
                    isAllowQrtj = true;
                    // 预统计状态不能勾选发票
                    isAllowGxInvoice = false;
                    // 所属期为当月的预统计
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
                    String format = dateFormat.format(new Date());
                    // Unlike getStatisticTable, this compares today's month with the period from
                    // syncGetTaxperiod, not with the period in the reply.
                    if (format.equals(taxPeriod)) {
                        createTjbbStatus = StatisticsStatusEnum.PRE_CREATED_AGAIN.getCode();
                        isAllowQrtj = false;
                        isAllowGxInvoice = false;
                    }
                } else {
                    createTjbbStatus = "01";
                    // 生成统计后不能重复生成，需要取消统计
                    isAllowQxTj = false;
                }
                standardData.put("allowChangeSsqBySeason", allowChangeSsqBySeason);
                standardData.put("createTjbbStatus", createTjbbStatus);
                standardData.put("isAllowQxTj", isAllowQxTj);
                standardData.put("isAllowQrtj", isAllowQrtj);
                standardData.put("isAllowGxInvoice", isAllowGxInvoice);
                standardData.put("updateTime", "");
                // 获取统计状态中的表格数据
                JSONObject statisticParam = new JSONObject();
                statisticParam.put("taxNo", taxNo);
                // tjxx and tjInfoArr come from a second call, InputDeductionGetstatistatus, not
                // from this reply. When that call fails or has no model, they are left out.
                JSONObject statisticTable = this.getStatisticTable(statisticParam);
                // getStatisticTable fills data only on its success-with-model path. On any error
                // result, data is null and the row keys are skipped.
                JSONObject tabelData = statisticTable.getJSONObject("data");
                if (tabelData != null) {
                    standardData.put("tjxx", tabelData.get("tjxx"));
                    standardData.put("tjInfoArr", tabelData.get("tjInfoArr"));
                }
                // 结果转换
                putErrCode(tjbz, resultJson);
                resultJson.put("data", standardData);
            }
            // If model is absent, the reply goes back without errcode or data, as in
            // getStatisticTable.
            return resultJson;
        }
        return ResultContant.createJSONObject(resultJson.getJSONObject("message").getString("error_code"),
                resultJson.getJSONObject("message").getString("error_message"));
    }

    /**
     * Maps a create/cancel result_code to an errcode and text and writes both onto the reply.
     * Codes with no branch, including 0 to 4 and any null code, keep 0000 with the success text.
     * For example, 9 gives 0205 and 41 gives 0208.
     */
    private void putErrCode(String tjbz, JSONObject resultJson) {
        String errcode = "0000";
        String description = "统计成功";
        if ("5".equals(tjbz)) {
            // 申请统计月份不符
            errcode = "0200";
            description = "申请统计月份不符";
        } else if ("6".equals(tjbz)) {
            // 不符合申请生成抵扣统计报表条件
            errcode = "0201";
            description = "不符合申请生成抵扣统计报表条件";
        } else if ("7".equals(tjbz)) {
            // 未统计，不需要撤销
            errcode = "0203";
            description = "未统计，不需要撤销";
        } else if ("8".equals(tjbz)) {
            // 其他异常
            errcode = "0204";
            description = "其他异常";
        } else if ("9".equals(tjbz)) {
            // 不符合统计日期范围（每日一号到申报前）
            errcode = "0205";
            description = "不符合统计日期范围（每日一号到申报前）";
        } else if ("10".equals(tjbz)) {
            // 不符合撤销申报条件（已申报结束，需要先撤销申报）
            errcode = "0206";
            description = "不符合撤销申报条件（已申报结束，需要先撤销申报）";
        } else if ("13".equals(tjbz)) {
            // 登录税局失败
            errcode = "0207";
            description = "登录税局失败";
        } else if ("41".equals(tjbz)) {
            // 勾选任务执行中
            errcode = "0208";
            description = "勾选任务执行中";
        } else if ("43".equals(tjbz)) {
            // 确认任务中
            errcode = "0209";
            description = "确认任务中";
        }

        resultJson.put("errcode", errcode);
        resultJson.put("description", description);
    }

    /**
     * Cancels either the confirmation or the statistic itself, depending on the caller's current
     * tjbbStatus. Both paths reuse the create and confirm calls with task_type 2.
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
        String tjbbStatus = bodyJson.getString("tjbbStatus");
        // This writes into the caller's own bodyJson, and the value must be set before delegating
        // because both target methods read task_type from it.
        bodyJson.put("task_type", "2");
        // Only CONFIRMED goes to the confirm-cancel call. Any other status, including a null one,
        // goes to the statistic-cancel call.
        if (StatisticsStatusEnum.CONFIRMED.getCode().equals(tjbbStatus)) {
            return confirmStatisticTable(bodyJson);
        } else {
            return createStatisticTable(bodyJson);
        }
    }

    /**
     * Sends a confirm or cancel-confirm request (task_type, default 1) for the current period. It
     * maps result_code to a status and an isFinish flag and sets errcode and description through
     * putErrCodeConfirm.
     */
    @Override
    public JSONObject confirmStatisticTable(JSONObject paramJson) {
        if (ObjectUtils.isEmpty(paramJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String taxPeriod = syncGetTaxperiod(taxNo);
        if (StringUtils.isEmpty(taxPeriod)) {
            return ResultContant.createJSONObject("0202", "勾选失败:获取当前税期失败");
        }

        JSONObject param = new JSONObject();
        // 确认还是撤销 (1确认,2撤销)
        String task_type = paramJson.getString("task_type");
        if (StringUtils.isEmpty(task_type)) {
            task_type = "1";
        }
        param.put("task_type", task_type);
        JSONArray taxNoInfos = new JSONArray();
        JSONObject info = new JSONObject();
        info.put("buyer_tax_no", taxNo);
        info.put("period", taxPeriod);
        taxNoInfos.add(info);
        param.put("tax_no_infos", taxNoInfos);
        // The body has the same shape as createStatisticTable's; only the method name differs.
        JSONObject result = postBwRequest("InputDeductionRstatconfirmorcancel", param.toJSONString());

        if (result == null) {
            return ResultContant.createJSONObject("0206", "接口调用出错");
        }
        if (result.getBoolean("success")) {
            // Here result_code is read from the top level of the reply, not from model as in
            // createStatisticTable.
            String resultCode = result.getString("result_code");
            boolean isFinish = false;
            String createTjbbStatus = "";
            // Codes 1, 2 and 3 give 05 with isFinish true; code 0 gives 24 with isFinish false.
            // Any other code leaves the status empty and isFinish false.
            if ("1".equals(resultCode) || "2".equals(resultCode) || "3".equals(resultCode)) {
                createTjbbStatus = "05";
                isFinish = true;
            } else if ("0".equals(resultCode)) {
                createTjbbStatus = "24";
            }
            JSONObject rtnData = new JSONObject();
            rtnData.put("createTjbbStatus", createTjbbStatus);
            rtnData.put("isFinish", isFinish);

            //结果转换
            putErrCodeConfirm(resultCode, result);
            result.put("data", rtnData);
            return result;
        }
        return ResultContant.createJSONObject(result.getJSONObject("message").getString("error_code"),
                result.getJSONObject("message").getString("error_message"));
    }

    /**
     * Maps a confirm result_code to an errcode and text. The numbering differs from putErrCode for
     * the same remote code: 5 gives 0204 here but 0200 there, and 13 gives 0211 here but 0207
     * there. Unlisted codes keep 0000 with the success text.
     */
    private void putErrCodeConfirm(String resultCode, JSONObject result) {
        String errcode = "0000";
        String desc = "认证成功";
        if ("4".equals(resultCode)) {
            // 申请确认月份不符
            errcode = "0203";
            desc = "申请确认月份不符";
        } else if ("5".equals(resultCode)) {
            // 税号不存在
            errcode = "0204";
            desc = "税号不存在";
        } else if ("6".equals(resultCode)) {
            // 未申请统计
            errcode = "0205";
            desc = "未申请统计";
        } else if ("7".equals(resultCode)) {
            // 统计时间不符
            errcode = "0206";
            desc = "统计时间不符";
        } else if ("8".equals(resultCode)) {
            // 其他异常
            errcode = "0207";
            desc = "其他异常";
        } else if ("9".equals(resultCode)) {
            // 不符合提交确认申报条件（统计日期不在申报期内）
            errcode = "0208";
            desc = "不符合提交确认申报条件（统计日期不在申报期内）";
        } else if ("10".equals(resultCode)) {
            // 未统计或者超期，不能撤销
            errcode = "0209";
            desc = "未统计或者超期，不能撤销";
        } else if ("11".equals(resultCode)) {
            // 抵扣统计确认密码未设置或错误
            errcode = "0210";
            desc = "抵扣统计确认密码未设置或错误";
        } else if ("13".equals(resultCode)) {
            // 登录税局失败
            errcode = "0211";
            desc = "登录税局失败";
        } else if ("41".equals(resultCode)) {
            // 勾选任务执行中
            errcode = "0212";
            desc = "勾选任务执行中";
        } else if ("42".equals(resultCode)) {
            // 统计任务中
            errcode = "0213";
            desc = "统计任务中";
        }
        result.put("errcode", errcode);
        result.put("description", desc);
    }

    /**
     * Submits a batch of invoices, or customs payment certificates when billType is 1, for
     * deduction or its cancellation in the current period. It returns the remote task number as
     * batchNo, which gxInvoicesQuery later sends back as task_no.
     */
    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        String deductibleMode = bodyJson.getString("deductibleMode");
        // Only modes 1 and -1 pass. Any other value, including null, stops here with 0002.
        if (!"1".equals(deductibleMode) && !"-1".equals(deductibleMode)) {
            return ResultContant.createJSONObject("0002", "百望暂不支持不抵扣勾选和退税勾选");
        }
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String taxPeriod = syncGetTaxperiod(taxNo);
        if (StringUtils.isEmpty(taxPeriod)) {
            return ResultContant.createJSONObject("0202", "勾选失败:获取当前税期失败");
        }
        // The period is written into the caller's bodyJson as well as into the request.
        bodyJson.put("taxPeriod", taxPeriod);
        JSONArray invoices = bodyJson.getJSONArray("invoices");
        // A null or empty invoice array returns 0202, the same code used for the period failure
        // above, but with a parameter-error text.
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject("0202", "参数错误");
        }
        Map<String, Object> param = Maps.newHashMap();
        param.put("tax_no", taxNo);
        param.put("period", taxPeriod);
        Map<String, Map<String, Object>> methodCodeMap;
        // billType 1 selects the customs certificate call; any other value, including absent,
        // selects the invoice call.
        if ("1".equals(bodyJson.getString("billType"))) {
            //报关单抵扣、撤销
            methodCodeMap = getBwHgDeductMethod(invoices, deductibleMode, taxNo);
        } else {
            //抵扣、撤销、不抵扣批量勾选
            methodCodeMap = getBwDeductMethod(invoices, deductibleMode, taxNo);
        }
        // null comes back only when the builder's switch has no case for the mode.
        if (methodCodeMap == null) {
            return ResultContant.createJSONObject("0203", "百望暂不支持该功能");
        }
        // Each builder puts exactly one entry into a fresh map, so the first key and the first
        // entry's value belong to the same pair: the method name and its request fields.
        Set<String> keySet = methodCodeMap.keySet();
        String methodCode = keySet.iterator().next();
        Map<String, Object> businessMap = methodCodeMap.entrySet().iterator().next().getValue();
        // Merging adds invoice_list or deduct_list next to tax_no and period, giving one flat
        // request body.
        param.putAll(businessMap);
        JSONObject result = postBwRequest(methodCode, JSONObject.toJSONString(param));

        if (result == null) {
            return ResultContant.createJSONObject("0206", "接口调用出错");
        }
        LOGGER.info("百望-批量上传抵扣：{}-{}", taxNo, result);
        if (result.getBoolean("success")) {
            // Bw's task number is the batch number under which the async result is queried.
            JSONObject data = new JSONObject();
            // Only the first task in task_list is read, so a reply that splits the batch into
            // several tasks is tracked by its first task number alone.
            data.put("batchNo", result.getJSONObject("model").getJSONArray("task_list").getJSONObject(0).getString("task_no"));
            return ResultContant.createSuccessJSONObject(data);
        }
        return ResultContant.createJSONObject(result.getJSONObject("message").getString("error_code"),
                result.getJSONObject("message").getString("error_message"));
    }

    /**
     * Picks the remote method for a mode and builds its body, returning a one-entry map from
     * method name to body. For example, mode -1 gives InputDeductionCancel with certification_type
     * 5 on each invoice. yt, the right side of the deduction-purpose pair, is used only by the
     * non-deductible branches.
     */
    private Map<String, Map<String, Object>> getBwDeductMethod(JSONArray invoices, String deductibleMode,
                                                               String taxNo) {

        Map<String, Map<String, Object>> param = Maps.newHashMap();
        Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
        String yt = deductionPurposePair.getRight();
        switch (deductibleMode) {
            //抵扣
            case "1":
                Map<String, Object> applyParam = getApplyParam(invoices, Boolean.TRUE, taxNo);
                param.put("InputDeductionApply", applyParam);
                return param;
            //撤销
            case "-1":
                Map<String, Object> applyCancelParam = getApplyParam(invoices, Boolean.FALSE, taxNo);
                param.put("InputDeductionCancel", applyCancelParam);
                return param;
            //撤销不抵扣
            case "-4":
                param.put("InputDeductionApplyorcancelnon", getUnselectApplyParam(invoices, Boolean.FALSE, taxNo, yt));
                return param;
            //不抵扣
            case "4":
                param.put("InputDeductionApplyorcancelnon", getUnselectApplyParam(invoices, Boolean.TRUE, taxNo, yt));
                return param;
            default :
                return null;
        }
    }

    /**
     * Builds invoice_list for the non-deductible apply or cancel call. Electronic special and
     * ordinary invoices send only e_invoice_number; others send code and number.
     * certification_type is 4 to apply and 6 to cancel. When yt is 2, each entry also carries the
     * caller's notDeductibleType as reason.
     */
    private Map<String, Object> getUnselectApplyParam(JSONArray invoices, Boolean applyOrCancel, String taxNo,
                                                      String yt) {
        Map<String, Object> detail = Maps.newHashMap();
        JSONArray array = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject info = new JSONObject();
            info.put("purchaser_tax_no", taxNo);
            Long invoiceType = invoice.getLong("invoiceTypeLong");
            // A null invoiceTypeLong matches neither enum code, so the entry takes the
            // code-and-number branch.
            if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                info.put("e_invoice_number", invoice.getString("invoiceNo"));
            } else {
                info.put("invoice_code", invoice.getString("invoiceCode"));
                info.put("invoice_number", invoice.getString("invoiceNo"));
            }
            if (applyOrCancel) {
                info.put("certification_type", "4");
            } else {
                info.put("certification_type", "6");
            }
            if ("2".equals(yt)) {
                String notDeductibleType = invoice.getString("notDeductibleType");
                info.put("reason", notDeductibleType);
                // Reason 5 is the only one that gets a fixed remark text.
                if ("5".equals(notDeductibleType)) {
                    info.put("reason_remark", "其他");
                }
            }
            array.add(info);
        }
        detail.put("invoice_list", array);
        return detail;
    }

    /**
     * @param invoices        报关单
     */
    private Map<String, Map<String, Object>> getBwHgDeductMethod(JSONArray invoices, String deductibleMode,
                                                                 String taxNo) {
        // Customs counterpart of getBwDeductMethod. Modes 1 and -1 send the same certificate list
        // and differ only in method name; any other mode returns null.
        Map<String, Map<String, Object>> param = Maps.newHashMap();
        switch (deductibleMode) {
            case "1":
                param.put("InputDeductionPoivapply", getHgApplyParam(invoices, taxNo));
                return param;
            case "-1":
                param.put("InputDeductionPoivapplycancel", getHgApplyParam(invoices, taxNo));
                return param;
            default :
                return null;
        }
    }

    /**
     * Builds deduct_list for the customs calls. The caller's invoiceNo carries the payment
     * certificate number, and each entry repeats the buyer tax number.
     */
    private Map<String, Object> getHgApplyParam(JSONArray invoices, String taxNo) {
        Map<String, Object> detail = Maps.newHashMap();
        JSONArray array = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject info = new JSONObject();
            info.put("buyer_taxno", taxNo);
            info.put("payment_certno", invoice.getString("invoiceNo"));
            array.add(info);
        }
        detail.put("deduct_list", array);
        return detail;
    }

    /**
     * Builds invoice_list for the regular deduct and cancel calls. certification_type is 1 to
     * apply and 5 to cancel. The AWS invoiceType string is turned into the enum's Long code only
     * to decide whether electronic_no is also sent as e_invoice_number, which happens for the two
     * paper types.
     */
    private Map<String, Object> getApplyParam(JSONArray invoices, Boolean applyOrCancel, String taxNo) {
        Map<String, Object> detail = Maps.newHashMap();
        JSONArray array = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String awsInvoiceType = invoice.getString("invoiceType");
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
            JSONObject info = new JSONObject();
            info.put("purchaser_tax_no", taxNo);
            info.put("invoice_code", invoice.getString("invoiceCode"));
            info.put("invoice_number", invoice.getString("invoiceNo"));
            if (applyOrCancel) {
                info.put("certification_type", "1");
            } else {
                info.put("certification_type", "5");
            }
            if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
                info.put("e_invoice_number", invoice.getString("electronic_no"));
            }
            array.add(info);
        }
        detail.put("invoice_list", array);
        return detail;
    }

    /**
     * Queries the processing result of one invoice in an earlier batch. The remote result_code is
     * turned into a selectResult code, and the invoice is sorted into exactly one of the success,
     * fail and handling arrays.
     */
    @Override
    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {

        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String batchNo = bodyJson.getString("batchNo");
        String billType = bodyJson.getString("billType");
        String operateType = bodyJson.getString("operateType");
        JSONObject param = new JSONObject();
        param.put("tax_no", taxNo);
        param.put("task_no", batchNo);
        // The method depends on both operateType and billType. An unsupported pair returns 0204
        // before any request is sent.
        String methodCode = getMethodCode(operateType, billType);
        if (StringUtils.isEmpty(methodCode)) {
            return ResultContant.createJSONObject("0204", "百望暂不支持该功能");
        }
        // Customs queries identify the item by payment_certno; other queries send code, number and
        // electronic number together.
        if ("1".equals(billType)) {
            param.put("payment_certno", bodyJson.getString("invoiceNo"));
        } else {
            String invoiceNo = bodyJson.getString("invoiceNo");
            param.put("invoice_code", bodyJson.getString("invoiceCode"));
            param.put("invoice_number", invoiceNo);
            param.put("e_invoice_number", bodyJson.getString("electronicNo"));
        }
        JSONObject bwResult = postBwRequest(methodCode, JSONObject.toJSONString(param));
        if (bwResult == null) {
            return ResultContant.createJSONObject("0206", "接口调用出错");
        }
        LOGGER.info("百望-查询抵扣勾选处理结果：{}-{}", taxNo, bwResult);
        if (bwResult.getBoolean("success")) {
            JSONArray success = new JSONArray();
            JSONArray fail = new JSONArray();
            JSONArray handling = new JSONArray();
            JSONObject invoicesData = bwResult.getJSONObject("model");
            // With no model, the raw reply is returned as is, without the success, fail and
            // handling arrays.
            if (invoicesData == null) {
                return bwResult;
            }
            JSONObject invoiceParam = new JSONObject();
            invoiceParam.put("invoiceCode", invoicesData.get("invoice_code"));
            invoiceParam.put("invoiceNo", invoicesData.get("invoice_number"));
            invoiceParam.put("selectDate", invoicesData.get("deductible_date"));
            String selectResult = "";
            String cljg = invoicesData.getString("result_code");
            // Examples: 0 becomes 35 and lands in handling; 20 becomes 18 and lands in fail; any
            // unlisted code passes through unchanged. Only a pass-through 1 reaches the success
            // array.
            if ("0".equals(cljg)) {
                // 正在勾选提交
                selectResult = "35";
            } else if ("15".equals(cljg)) {
                selectResult = "16";
            } else if ("20".equals(cljg)) {
                selectResult = "18";
            } else if ("21".equals(cljg)) {
                selectResult = "20";
            } else if ("6".equals(cljg) || "9".equals(cljg) ||
                    "29".equals(cljg) ||
                    "41".equals(cljg) ||
                    "50".equals(cljg) || "51".equals(cljg) || "52".equals(cljg) ||
                    "8".equals(cljg)

            ) {
                selectResult = "34";
            } else {
                // 其余结果码原样返回
                selectResult = cljg;
            }
            invoiceParam.put("selectResult", selectResult);
            // The reply describes one invoice, so exactly one of the three arrays ends up with one
            // element and the other two stay empty.
            if ("1".equals(selectResult)) {
                success.add(invoiceParam);
            } else if ("35".equals(selectResult)) {
                handling.add(invoiceParam);
            } else {
                fail.add(invoiceParam);
            }
            JSONObject data = new JSONObject();
            data.put("success", success);
            data.put("fail", fail);
            data.put("handling", handling);
            JSONObject result = ResultContant.createSuccessJSONObject(data);
            LOGGER.info("BW-gxInvoicesQuery result :{}-{}", taxNo, result);
            return result;
        }
        return ResultContant.createJSONObject(bwResult.getJSONObject("message").getString("error_code"),
                bwResult.getJSONObject("message").getString("error_message"));
    }

    /**
     * Chooses the result-query method for an operation. For -1 and 1, billType 1 picks the customs
     * variant. For 4 and -4, only non-customs queries get a method, so customs gives an empty
     * string.
     */
    private String getMethodCode(String operateType, String billType) {
        String methodCode = "";
        switch (operateType) {
            case "-1":
                if ("1".equals(billType)) {
                    methodCode = "InputDeductionPoivcancelresult";
                } else {
                    methodCode = "InputDeductionCancelresult";
                }
                break;
            case "1":
                if ("1".equals(billType)) {
                    methodCode = "InputDeductionPoivresult";
                } else {
                    methodCode = "InputDeductionApplyresult";
                }
                break;
            // No break here: 4 falls through into -4 and shares its method.
            case "4":
                //增值税不抵扣
            case "-4":
                if (!"1".equals(billType)) {
                    methodCode = "InputDeductionApplyorcancelnonresult";
                }
                break;
            default :
            	break;
        }
        return methodCode;
    }

    /**
     * Lists the deducted invoices and customs certificates for one past period. Two paged queries
     * are merged into one array, and every row is rewritten into the standard invoice shape.
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        if (StringUtils.isBlank(taxPeriod)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject param = new JSONObject();
        param.put("buyer_taxno", taxNo);
        // Dashes are removed, so a yyyy-MM period is sent as yyyyMM.
        param.put("income_month", taxPeriod.replaceAll("-", ""));
        JSONArray invoices = new JSONArray();
        // The VAT query pages on a copy of param, so the customs query starts at its own first page; both
        // results are merged into one list.
        JSONObject vatInfo = postFunction("InputInvoiceVatdeductionlist", param.clone(), invoices);
        JSONArray customs = new JSONArray();
        JSONObject customInfo =
                postFunction("InputInvoicePoivdeductionlist", param, customs);
        // Each result's data is read whether that query succeeded or failed; a null data is simply
        // skipped, so one failing list does not block the other.
        JSONArray invoiceData = vatInfo.getJSONArray("data");
        JSONArray customData = customInfo.getJSONArray("data");

        JSONArray allData = new JSONArray();
        if (invoiceData != null) {
            allData.addAll(invoiceData);
        }
        if (customData != null) {
            allData.addAll(customData);
        }
        LOGGER.info("百望历史属期汇总结果：{}", allData);
        for (int i = 0; i < allData.size(); i++) {
            JSONObject jsonObject = allData.getJSONObject(i);
            // The caller's period is stamped on every row before conversion, and
            // convertInvoiceMainInfo strips its dashes.
            jsonObject.put("taxPeriod", taxPeriod);
            JSONObject invoice = convertInvoiceMainInfo(jsonObject);
            // Rows are replaced in place, so allData ends up holding only converted objects.
            allData.set(i, invoice);
        }
        return ResultContant.createSuccessJSONObject(allData);
    }

    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod) {
        // Defaults queryStatistics to false.
        return this.queryHistoryStatistics(taxNo, taxPeriod, false);
    }


    /**
     * Pulls every page of a list call into invoices by calling itself. Each page's invoice_list is
     * appended, and when is_next is true the reply's task_no is put into param for the next
     * request, so param is changed in place. There is one request per page. On failure the error
     * result is built with the rows gathered so far.
     */
    private JSONObject postFunction(String methodCode, JSONObject param, JSONArray invoices) {
        JSONObject result = postBwRequest(methodCode, JSONObject.toJSONString(param));
        if (result == null) {
            return ResultContant.createJSONObject("0206", "接口调用出错");
        }
        LOGGER.info("methodCode:{}, param:{},result:{}", methodCode, param, result);
        if (result.getBoolean("success")) {
            JSONObject model = result.getJSONObject("model");
            // A missing model or invoice_list ends paging and returns what has been collected,
            // possibly an empty array.
            if (model == null) {
                return ResultContant.createSuccessJSONObject(invoices);
            }
            JSONArray invoice_list = model.getJSONArray("invoice_list");
            if (invoice_list == null) {
                return ResultContant.createSuccessJSONObject(invoices);
            }
            invoices.addAll(invoice_list);
            Boolean is_next = model.getBoolean("is_next");
            if (!is_next) {
                return ResultContant.createSuccessJSONObject(invoices);
            } else {
                // 按任务号继续拉取下一页
                String taskNo = model.getString("task_no");
                param.put("task_no", taskNo);
                return postFunction(methodCode, param, invoices);
            }
        }
        return ResultContant.createJSONObject(result.getJSONObject("message").getString("error_code"),
                result.getJSONObject("message").getString("error_message"), invoices);
    }

    /**
     * 将发票处理成标准发票
     */
    public static JSONObject convertInvoiceMainInfo(JSONObject invoice) {
        // Converts one remote row into the standard invoice fields. A row with payment_cert_no is
        // treated as a customs certificate and everything else as an invoice; amounts, period,
        // deduction date, purpose and authentication flags are filled the same way for both.
        if (invoice == null) {
            return null;
        }
        LOGGER.info("Bw convertInvoiceMainInfo", invoice);

        JSONObject resultInvoice = new JSONObject();

        // For customs rows the certificate number becomes invoiceNo and the buyer comes from the
        // trade_*_one fields. No seller, tax amount or status fields are set.
        if (StringUtils.isNotEmpty(invoice.getString("payment_cert_no"))) {
            // 海关进口
            resultInvoice.put("invoiceNo", invoice.getString("payment_cert_no"));
            resultInvoice.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
            resultInvoice.put("invoiceDate", invoice.getString("filling_date"));
            resultInvoice.put("buyerTaxNo", invoice.getString("trade_code_one"));
            resultInvoice.put("buyerName", invoice.getString("trade_name_one"));
        } else {
            // 发票代码、号码
            resultInvoice.put("invoiceCode", invoice.getString("invoice_code"));
            String invoiceNo = invoice.getString("invoice_number");
            resultInvoice.put("invoiceNo", invoiceNo);
            // 发票类型
            String invoiceType = convertAwsType(invoice.getString("invoice_type"));
            // 通过发票号特殊处理发票类型
            invoiceType = AisinoConvertUtil.getAlleleAwsInvoiceType(invoiceNo, invoiceType);
            // Electronic ordinary and special invoices have their invoiceCode blanked, even if the
            // row carried one.
            if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType)
                    || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType().equals(invoiceType)) {
                resultInvoice.put("invoiceCode", StringUtils.EMPTY);
            }
            resultInvoice.put("invoiceType", invoiceType);
            resultInvoice.put("invoiceDate", invoice.getString("billing_date"));
            resultInvoice.put("buyerTaxNo", invoice.getString("buyer_tax_no"));
            resultInvoice.put("salerTaxNo", invoice.getString("sales_tax_no"));
            resultInvoice.put("salerName", invoice.getString("sales_tax_name"));
            resultInvoice.put("buyerName", invoice.getString("buyer_name"));
            resultInvoice.put("taxAmount", invoice.get("amount_tax"));
            resultInvoice.put("totalTaxAmount", invoice.get("total_tax"));
            resultInvoice.put("invoiceStatus", invoice.get("state"));
        }
        // invoiceAmount and effectiveTaxAmount are set for both row kinds.
        resultInvoice.put("invoiceAmount", invoice.get("total_amount"));
        resultInvoice.put("effectiveTaxAmount", invoice.get("effective_tax"));
        String taxPeriod = invoice.getString("taxPeriod");
        if (StringUtils.isNotEmpty(taxPeriod)) {
            taxPeriod = taxPeriod.replace("-", "");
        }
        resultInvoice.put("taxPeriod", taxPeriod);
        String rzrq = invoice.getString("deductible_date");
        // deductible_date feeds selectAuthenticateTime through DateUtils.getStandardDate, and the
        // raw value is reused below for the check or scan time.
        String selectAuthenticateTime = DateUtils.getStandardDate(rzrq);
        resultInvoice.put("selectAuthenticateTime", selectAuthenticateTime);
        resultInvoice.put("manageStatus", invoice.get("manage_state"));
        // 抵扣用途
        String deductionPurpose =
                AisinoConvertUtil.deductionPurposeConvert(invoice.getString("certification_type"));
        resultInvoice.put("deductionPurpose", deductionPurpose);
        // 勾选状态
        String checkAuthenticateFlag = invoice.getString("inv_dedu_result");
        // Examples: inv_dedu_result 1 gives authenticateFlag 2. When inv_dedu_result is empty,
        // certification_way 0 with deductible 1 gives 2 and checkAuthenticateFlag 1, and way 1
        // with deductible 1 gives 3 and scanAuthenticateFlag 1. Every other combination keeps 0.
        String authenticateFlag = "0";
        if (StringUtils.isEmpty(checkAuthenticateFlag)) {
            // 认证方式：0勾选认证，1扫描认证
            String certificationWay = invoice.getString("certification_way");
            String deductible = invoice.getString("deductible");
            if ("0".equals(certificationWay)) {
                resultInvoice.put("checkAuthenticateFlag", "0");
                if ("1".equals(deductible)) {
                    authenticateFlag = "2";
                    resultInvoice.put("checkAuthenticateFlag", "1");
                    resultInvoice.put("checkAuthenticateTime", invoice.getString("deductible_date"));
                }
            } else if ("1".equals(certificationWay)) {
                resultInvoice.put("scanAuthenticateFlag", "0");
                if ("1".equals(deductible)) {
                    authenticateFlag = "3";
                    resultInvoice.put("scanAuthenticateFlag", "1");
                    resultInvoice.put("scanAuthenticateTime", invoice.getString("deductible_date"));
                }
            }
        } else {
            if ("1".equals(checkAuthenticateFlag)) {
                authenticateFlag = "2";
            }
        }
        resultInvoice.put("authenticateFlag", authenticateFlag);
        return resultInvoice;
    }

    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {
        return ResultContant.createJSONObject("0002", "百望暂不支持该功能");
    }

    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
        return ResultContant.createJSONObject("0002", "百望暂不支持该功能");
    }

    /**
     * 调用百望接口，并返回解析结果，异常时返回null
     */
    private JSONObject postBwRequest(String methodCode, String paramStr) {
        // Creates a BwService per call, logs the body, and posts it under methodCode. Any
        // exception is logged and turned into null, which every caller in this class maps to 0206.
        try {
            BwService bwService = BwService.newInstance();
            LOGGER.info("BwDeductService post paramStr:{}", paramStr);
            return bwService.postAppJson(methodCode, paramStr);
        } catch (Exception e) {
            LOGGER.info("BwDeductService post Exception:{}", e);
            return null;
        }
    }
}
