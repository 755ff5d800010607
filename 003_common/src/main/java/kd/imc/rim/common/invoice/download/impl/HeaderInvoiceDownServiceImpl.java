/*
 * Downloads incremental invoice headers for one tax number through the deduct service built for
 * type "2", storing each returned page as sync logs and account rows. invoiceDown refuses when
 * download is switched off. Otherwise it runs down under a lock keyed by the tax number, with a
 * wait read from configuration, and returns 0223 if the lock times out. down keeps requesting with
 * synctype 06 while the response sets continueFlag to Y. insertHeaderSyncLog splits each page into
 * toll invoices and 1000-invoice pages, then sends a synctype 07 receipt for incremental
 * downloads.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.LockUtils;

public class HeaderInvoiceDownServiceImpl extends InvoiceDownService {

	private static Log logger = LogFactory.getLog(HeaderInvoiceDownServiceImpl.class);
	protected static final String SYNC_TYPE_HEAD = "1";
	protected static final String SYNC_TYPE_TAXPERIOD = "4";

	@Override
	public JSONObject invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo){
		logger.info("开始下载增量发票或者按属期下载发票{}", taxNo);
		Date startDate = downInit.getDate("begin");
		if (checkOffFlag()) {
			return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "下载已配置关闭,请重新配置");
		}
		String key = getLockKey(taxNo);
		int waitSeconds = InvoiceDownloadConstant.getPageSizeFromConfig(10, "down_wait_seconds");
		return LockUtils.lock(key, "下载发票", waitSeconds, () -> down(taxNo, orgId, startDate, requestContext),
				() -> ResultContant.createJSONObject("0223", "上锁超时"));
	}
	
	protected JSONObject down(String taxNo, Long orgId, Date startDate, RequestContext requestContext) {
		// An orgId of 0 falls back to the request context's organization; orgId must not be null,
		// since the comparison unboxes it.
		if(orgId == 0) orgId = requestContext.getOrgId();
		JSONObject postData = new JSONObject();
		postData.put("taxNo", taxNo);
		postData.put("synctype", "06");
		String batchNo = getDownBatchNo();// 生成下载批次
		DeductService deductService = DeductServiceFactory.newInstanceForDeduct("2", orgId);
		JSONObject resultJson = null;
		try {
			while (true) {
				resultJson = deductService.queryInvoices(postData);// 下载
				// A failed page ends the loop and returns that error, but pages stored in earlier
				// rounds stay stored.
				if (!ResultContant.isSuccess(resultJson)) {
					return resultJson;
				}
				// Storing happens inside the try, so an exception while saving or sending the
				// receipt becomes a failure result even after rows were written.
				insertHeaderSyncLog(orgId, taxNo, startDate, batchNo, SYNC_TYPE_HEAD, resultJson);
				if ("Y".equals(resultJson.getString("continueFlag"))) {
					// Each further page gets a fresh batch number, so its log does not reuse the
					// previous one.
					batchNo = getDownBatchNo();
					continue;
				}
				break;
			}
		} catch (MsgException msgException) {
			resultJson = ResultContant.createJSONObject(msgException.getErrorCode(), msgException.getErrorMsg());
			logger.info("表头下载失败:{},{}", taxNo, resultJson);
		} catch (Exception e) {
			logger.error("表头下载失败:" + taxNo, e);
			resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), "表头下载失败");
		}
		return resultJson;
	}

	@Override
	public boolean checkOffFlag() {
		return super.checkOffFlag("2");
	}

	protected void insertHeaderSyncLog(Long orgId, String taxNo, Date startDate, String batchNo, String syncType,
									   JSONObject dataJson) {
		JSONArray dataArray = dataJson.getJSONArray("data");
		// An empty page stores nothing and also sends no receipt.
		if (CollectionUtils.isEmpty(dataArray)) {
			return;
		}
		logger.info("表头下载入同步台账日志表:{},下载类型{},发票数量:{}", taxNo, syncType, dataArray.size());
		String taskNo = dataJson.getString("taskNo");

		// 分离通行费数据
		JSONArray tollInvoices = new JSONArray();
		for (int i = 0; i < dataArray.size(); i++) {
			JSONObject invoice = dataArray.getJSONObject(i);
			String invoiceType = invoice.getString("invoiceType");
			// Entries of invoice type 15 are taken out as toll invoices and saved under a separate
			// log with their own batch number.
			if ("15".equals(invoiceType)) {
				tollInvoices.add(invoice);
			}
		}

		// 处理通行费数据
		if (!CollectionUtils.isEmpty(tollInvoices)) {
			String tollBatchNo = getDownBatchNo();
			DynamicObject tollSyncLog = getDownLogDynamicObject(tollBatchNo, taskNo, orgId, taxNo,
					tollInvoices.size(), syncType);
			insertHeaderSyncAccount(tollSyncLog, startDate, tollInvoices);
			// Removes the toll entries from the response's own data array, so the paging below and
			// the caller's resultJson no longer contain them.
			dataArray.removeAll(tollInvoices);
		}

		// The remaining invoices are stored in pages of 1000, each under a new batch number.
		// Example: 2500 gives 3 pages, 0–1000, 1000–2000 and 2000–2500. At 1000 or fewer, a single
		// log reuses the batch number passed in; none left (a page of toll invoices only) stores nothing
		// more, and the receipt below is still sent.
		Integer pageSize = 1000;
		JSONArray subDataArray = null;
		Integer totalDownNum = dataArray.size();
		if (totalDownNum > pageSize) {
			// Ceiling division: 2000 invoices give exactly 2 pages, and 2001 give 3.
			int page = (totalDownNum % pageSize == 0) ? totalDownNum / pageSize : totalDownNum / pageSize + 1;
			for(int i = 0; i < page; i++) {
				if(i != page -1 ) { // 不是最后一批数据
					subDataArray = ListUtils.subJSONArray(dataArray, i * pageSize, (i + 1) * pageSize);
				} else {
					subDataArray = ListUtils.subJSONArray(dataArray, i * pageSize, totalDownNum);
				}
				batchNo = getDownBatchNo();
				DynamicObject syncLog = getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo, subDataArray.size(), syncType);
				insertHeaderSyncAccount(syncLog, startDate, subDataArray);
			}
		} else if (!CollectionUtils.isEmpty(dataArray)) {
			DynamicObject syncLog = getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo, dataArray.size(), syncType);
			insertHeaderSyncAccount(syncLog, startDate, dataArray);
		}
		// 增量需要回执
		if (SYNC_TYPE_HEAD.equals(syncType)) {
			// The receipt's outcome is only logged; other sync types, such as SYNC_TYPE_TAXPERIOD,
			// skip it.
			returnReceipt(taxNo, taskNo, orgId);
		}
	}

	// 增量回执
	private void returnReceipt(String taxNo, String taskNo, Long orgId) {
		// Acknowledges the downloaded task by sending synctype 07, with the task number as
		// synccondition, through a deduct service of the same type.
		JSONObject postData = new JSONObject();
		postData.put("taxNo", taxNo);
		postData.put("synctype", "07");
		postData.put("synccondition", taskNo);
		DeductService deductService = DeductServiceFactory.newInstanceForDeduct("2", orgId);
		JSONObject resultJson = deductService.queryInvoices(postData);
		logger.info("增量回执返回:{}", resultJson);
	}
}
