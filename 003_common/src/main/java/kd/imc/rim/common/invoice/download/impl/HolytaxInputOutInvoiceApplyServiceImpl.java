/*
 * Applies for a bulk download of input or output invoices of the given type and data type over a
 * date range through HolytaxDeductService, then passes the outcome to dealResult. Failures from
 * the apply call are turned into a result object rather than thrown, so dealResult runs for
 * success and failure alike.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxDeductService;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;

public class HolytaxInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

	private static final Log LOGGER = LogFactory.getLog(HolytaxInputOutInvoiceApplyServiceImpl.class);

	@Override
	public void applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType,
										 String dataType, Long orgId, String taxNo, Date begin, Date end) {
		// 请求云控
		JSONObject requestMap = new JSONObject();
		requestMap.put("taxNo", taxNo);
		requestMap.put("fplxs", invoiceType);
		requestMap.put("sjlxs", dataType);
		// Begin and end dates are sent as the kprqq and kprqz strings produced by
		// DateUtils.format.
		requestMap.put("kprqq", DateUtils.format(begin));
		requestMap.put("kprqz", DateUtils.format(end));
		DeductService deductService =  new HolytaxDeductService(orgId);
		JSONObject resultJson = null;
		try{
			// A MsgException keeps its own code and message; any other exception becomes code
			// 0202.
			resultJson = deductService.applyFullInvoice(requestMap);
		}catch (MsgException msgException) {
			resultJson = ResultContant.createJSONObject(msgException.getErrorCode(), msgException.getErrorMsg());
			LOGGER.info("进销项申请失败:{},{}", taxNo, resultJson);
		} catch (Exception e) {
			resultJson = ResultContant.createJSONObject("0202", "进销项申请失败");
			LOGGER.error("进销项申请失败:" + taxNo, e);
		}
		dealResult(resultJson, initDynamicObject, logId, orgId, taxNo, invoiceType);
	}
}
