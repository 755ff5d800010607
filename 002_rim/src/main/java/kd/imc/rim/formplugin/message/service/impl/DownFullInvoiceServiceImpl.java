/*
 * Serves a paged query of sales and purchase invoices (进销项信息分页查询). The parameter check rewrites
 * searchOpt in place: it fills a default pageSize into a local value only, moves a 20-character
 * invoice number to qdInvoiceNo, and reformats the dates. It then calls downFullInvoice on a
 * DeductService chosen from the auth type of the tax number. On success the returned fields are
 * reshaped into a page object.
 */
package kd.imc.rim.formplugin.message.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.message.service.OpenApiService;

/**
 *  进销项信息分页查询
 */
public class DownFullInvoiceServiceImpl implements OpenApiService {

    @Override
    public ApiResult doBusiness(RequestVo requestVo) {
        JSONObject param = JSON.parseObject(requestVo.getData());
        checkDownFullInvoiceParam(param);
        String taxNo = param.getString("taxNo");
        String authType = getAuthType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(authType, RequestContext.get().getOrgId());
        JSONObject resultJson = deductService.downFullInvoice(param);
        ApiResult result = convertApiResult(resultJson, requestVo);
        // The data is reshaped only when the converted result succeeded and resultJson is non-null
        // and passes ResultContant.isSuccess. pageNo, totalElement and pageSize are copied, and
        // the data field becomes invoicesData.
        if (result.getSuccess() && null != resultJson && ResultContant.isSuccess(resultJson)) {
            JSONObject data = new JSONObject();
            data.put("pageNo", resultJson.get("pageNo"));
            data.put("totalElement", resultJson.get("totalElement"));
            data.put("pageSize", resultJson.get("pageSize"));
            data.put("invoicesData", resultJson.get("data"));
            result.setData(data);
        }
        return result;
    }


    /**
     * Every check throws MsgException with PARAM_ERROR. searchOpt is changed in place, so
     * downFullInvoice sees the rewritten invoice number and dates.
     */
    private void checkDownFullInvoiceParam(JSONObject param) {
        checkParam(param);
        JSONObject searchOpt = param.getJSONObject("searchOpt");
        if (ObjectUtils.isEmpty(searchOpt)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "查询参数不能为空");
        }
        // dataType must be "1" or "2".
        String dataType = searchOpt.getString("dataType");
        if (StringUtils.isEmpty(dataType)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "数据类型不能为空");
        } else if (!"1".equals(dataType) && !"2".equals(dataType)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "数据类型传入参数错误");
        }
        // pageNo is required and must be at least 1.
        Integer pageNo = searchOpt.getInteger("pageNo");
        if (ObjectUtils.isEmpty(pageNo)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "页码不能为空");
        } else if (pageNo < 1) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "页码参数传入错误");
        }
        Integer pageSize = searchOpt.getInteger("pageSize");
        // An absent pageSize is filled from getPageSizeFromConfig with 500 and the
        // all_e_inout_down_pagesize key. It is a local value and is not written back into
        // searchOpt.
        if (ObjectUtils.isEmpty(pageSize)) {
            //未传分页数量时取配置
            pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(500, "all_e_inout_down_pagesize");
        }
        // This check also applies to a configured value, so a config giving 0 or less is rejected
        // as well.
        if (pageSize <= 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "分页数量不能小于1");
        }
        // The upper bound also comes from config, called with 1000. For example, with a maximum of
        // 1000, a pageSize of 1200 fails with "分页数量不能大于1000".
        int pageSizeMax = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "all_e_inout_down_max_pagesize");
        if (pageSize > pageSizeMax) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format("分页数量不能大于%s", pageSizeMax));
        }
        //20位全电发票号码改用qdInvoiceNo传递
        String invoiceNo = searchOpt.getString("invoiceNo");
        // An invoiceNo of exactly 20 characters is moved to qdInvoiceNo; other lengths stay under
        // invoiceNo. invoiceType is required only when no invoiceNo is given.
        if (StringUtils.isNotEmpty(invoiceNo)) {
            if (invoiceNo.length() == 20) {
                searchOpt.put("qdInvoiceNo", invoiceNo);
                searchOpt.remove("invoiceNo");
            }
        } else if (StringUtils.isEmpty(searchOpt.getString("invoiceType"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "发票类型不能为空");
        }
        String startTimeStr = searchOpt.getString("startTime");
        String endTimeStr = searchOpt.getString("endTime");
        if (StringUtils.isEmpty(startTimeStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "下载开始日期不能为空");
        } else if (StringUtils.isEmpty(endTimeStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "下载结束日期不能为空");
        }
        Date startTime = null;
        Date endTime = null;
        // fastjson's getDate parses the values, and they are written back in DateUtils.format
        // form, so the service receives normalized strings. A parse failure becomes the
        // date-format error.
        try {
            startTime = searchOpt.getDate("startTime");
            endTime = searchOpt.getDate("endTime");
            searchOpt.put("startTime", DateUtils.format(startTime));
            searchOpt.put("endTime", DateUtils.format(endTime));
        } catch (Exception e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "下载开始日期或结束日期格式非日期格式,请检查");
        }
        // The end date may equal the start date, but it may not come before it.
        if (endTime.compareTo(startTime) < 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "开始日期不能晚于结束日期");
        }
        // The range is limited to 31 days between the dates and must also fall within a single
        // month, as isMonth checks on both dates.
        long between = DateUtils.daysBetween(endTime, startTime);
        if (between > 31) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "下载日期范围不能超过31天");
        }
        if (!DateUtils.isMonth(startTime, endTime)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "下载日期范围必须是同一个月内");
        }
    }
}
