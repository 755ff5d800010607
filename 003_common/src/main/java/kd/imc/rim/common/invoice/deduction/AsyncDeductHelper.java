/*
 * Routes one select-log record to the matching asynchronous result query and reports the outcome
 * as a short message prefixed with the tax number. handleAsyncLog reads select_type: 1 or 2 go to
 * a select service chosen by the tax number's deduction type, and 6 goes to a statistic query
 * chosen by operate_type. Every other value gives an unsupported-type message. Each path returns
 * null when the query ran, and a "taxNo-reason" string when no service fits or the query throws.
 * Exceptions are logged with the batch number and are not rethrown.
 */
package kd.imc.rim.common.invoice.deduction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticConfirmQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticCreateQueryServiceImpl;

public class AsyncDeductHelper {

    private static final Log LOGGER = LogFactory.getLog(AsyncDeductHelper.class);

    /**
     * Callers can tell success from failure only by a null return. A null record fails here on the
     * first getString call.
     */
    public static String handleAsyncLog(DynamicObject selectLog) {
        String taxNo = selectLog.getString("tax_no");
        String selectType = selectLog.getString("select_type");
        if ("1".equals(selectType) || "2".equals(selectType)) {
            return handleSelect(selectLog, taxNo);
        } else if ("6".equals(selectType)) {
            return handleStatistic(selectLog, taxNo);
        } else {
            LOGGER.info("{}不支持的类型:{}", taxNo, selectType);
            return String.format("%s-不支持的类型:%s", taxNo, selectType);
        }
    }

    private static String handleSelect(DynamicObject selectLog, String taxNo) {
        // The implementation depends on the deduction type configured for this tax number. A null
        // from the factory means no implementation exists for that type.
        String dkType = DeductionConstant.getDkType(taxNo);
        AsyncDeductSelectService deductSelectService = DeductServiceFactory.newInstanceForAsyncDeductSelect(dkType);
        if (deductSelectService == null) {
            LOGGER.info("{}税局接口配置错误", taxNo);
            return String.format("%s-税局接口配置错误", taxNo);
        }
        try {
            deductSelectService.querySelectResult(selectLog);
        } catch (Exception e) {
            LOGGER.error(taxNo + "查询勾选结果错误:" + selectLog.get("batch_no"), e);
            return String.format("%s-查询勾选结果错误", taxNo);
        }
        return null;
    }

    private static String handleStatistic(DynamicObject selectLog, String taxNo) {
        AsyncDeductQueryService service = null;
        String operateType = selectLog.getString("operate_type");
        // operate_type 7 and -7 share the create-query service and 8 uses the confirm-query
        // service. Any other value leaves service null and returns an unsupported-type message.
        if ("7".equals(operateType) || "-7".equals(operateType)) {
            service = new AsyncStatisticCreateQueryServiceImpl();
        } else if ("8".equals(operateType)) {
            service = new AsyncStatisticConfirmQueryServiceImpl();
        }
        if (service == null) {
            LOGGER.info("{}不支持的类型:{}", taxNo, operateType);
            return String.format("%s-不支持的类型:%s", taxNo, operateType);
        }
        try {
            // The JSON that getResult returns is discarded; only whether it throws decides this
            // method's return value.
            service.getResult(selectLog);
        } catch (Exception e) {
            LOGGER.error(taxNo + "查询统计表结果错误:" + selectLog.get("batch_no"), e);
            return String.format("%s-查询统计表结果错误", taxNo);
        }
        return null;
    }
}
