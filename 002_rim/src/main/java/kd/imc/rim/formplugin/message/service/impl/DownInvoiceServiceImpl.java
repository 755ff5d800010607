/*
 * Handles an invoice download request. doBusiness parses the request data, seeds jksbz "0" and
 * synctype "04", then lets checkDownParam validate and rewrite the same JSONObject in place, so
 * the defaults must be written before that call. checkDownParam works in one of two modes. In
 * tax-period mode it replaces searchOpt and overrides both flags. In date-range mode it normalises
 * the dates and checks the invoice type. A DeductService is then chosen from the auth type and the
 * current org id, and it receives the mutated param, whose result convertApiResult turns into the
 * response.
 */
package kd.imc.rim.formplugin.message.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.message.service.OpenApiService;

public class DownInvoiceServiceImpl implements OpenApiService {

    @Override
    public ApiResult doBusiness(RequestVo requestVo) {

        JSONObject param = JSON.parseObject(requestVo.getData());
        param.put("jksbz", "0");
        param.put("synctype", "04");
        //下载参数校验
        checkDownParam(param);
        String taxNo = param.getString("taxNo");
        // An empty dkType counts as missing. orElseGet calls getAuthType(taxNo) only in that case,
        // so an explicit non-empty dkType skips that lookup entirely.
        String authType = Optional.ofNullable(param.getString("dkType")).filter(StringUtils::isNotEmpty).orElseGet(() -> getAuthType(taxNo));
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(authType, RequestContext.get().getOrgId());
        JSONObject result = deductService.queryInvoices(param);
        return convertApiResult(result, requestVo);
    }

    /**
     * Throws MsgException with PARAM_ERROR on the first failed check instead of returning a
     * status. On success it leaves param and its nested searchOpt modified for the caller to use.
     */
    public void checkDownParam(JSONObject param) {
        //通用参数校验
        checkParam(param);
        JSONObject searchOpt = param.getJSONObject("searchOpt");
        if (ObjectUtils.isEmpty(searchOpt)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "查询参数不能为空");
        }
        String startTimeStr = searchOpt.getString("startTime");
        String endTimeStr = searchOpt.getString("endTime");
        String taxPeriodStr = searchOpt.getString("taxPeriod");
        String invoiceType = searchOpt.getString("invoiceType");
        //采用属期下载
        if (StringUtils.isNotEmpty(taxPeriodStr)) {
            // The pattern check gives a precise message for malformed input. The parse below is
            // still wrapped, and any parse error is reported with the exception's own message.
            if (!DateUtils.matchyyyyMM(taxPeriodStr)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format("日期[%s]格式错误,正确格式为:%s", taxPeriodStr, "yyyyMM"));
            }
            Date taxperiod;
            try {
                taxperiod = DateUtils.stringToDate(taxPeriodStr, "yyyyMM");
            } catch (Exception e) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), e.getMessage());
            }
            // Clearing searchOpt drops startTime, endTime, invoiceType and anything else, so only
            // taxPeriod reaches the query. For example, "202403" sets synccondition to "2024-03".
            searchOpt.clear();
            searchOpt.put("taxPeriod", taxPeriodStr);
            param.put("jksbz", "1");
            param.put("synctype", "03");
            param.put("synccondition", DateUtils.format(taxperiod, "yyyy-MM"));
            // Returning here skips every date-range check, even when startTime and endTime were
            // also sent.
            return;
        }
        // Date-range mode needs both bounds. Each missing bound gets its own message.
        if (StringUtils.isEmpty(startTimeStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "下载开始日期不能为空");
        }
        if (StringUtils.isEmpty(endTimeStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "下载结束日期不能为空");
        }
        Date startTime = null;
        Date endTime = null;
        try {
            // fastjson's getDate does the parsing here. Any failure on either field is reported as
            // one combined format error.
            startTime = searchOpt.getDate("startTime");
            endTime = searchOpt.getDate("endTime");
        } catch (Exception e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "下载开始日期或结束日期格式非日期格式,请检查");
        }
        // Equal start and end dates pass. Only an end strictly before the start is rejected.
        if (endTime.compareTo(startTime) < 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "开始日期不能晚于结束日期");
        }
        // Both dates are rewritten in DateUtils' default format. synccondition joins them with a
        // comma, as in "start,end".
        searchOpt.put("startTime", DateUtils.format(startTime));
        searchOpt.put("endTime", DateUtils.format(endTime));
        param.put("synccondition", DateUtils.format(startTime) + ',' + DateUtils.format(endTime));
        // When a type is given, it is mapped from its external code and must be deductible. When
        // no type is given, jksbz is set to "1" instead.
        if (StringUtils.isNotEmpty(invoiceType)) {
            //采用时间范围下载,判断发票类型
            Long typeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            if (!InputInvoiceTypeEnum.canDeduction(typeLong)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "参数错误,发票类型非可抵扣发票类型");
            }
        } else {
            param.put("jksbz", "1");
        }
        //海关进口缴款书采用号码代码下载
        if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType) && StringUtils.isNotEmpty(searchOpt.getString("invoiceNo"))) {
            searchOpt.put("customDeclarationNo", searchOpt.getString("invoiceNo"));
            param.put("jksbz", "1");
        }
    }

}
