/*
 * Maps an operation identifier from the query page to the service that carries it out. Login-based
 * identifiers get a DeductionLoginOperateService subclass whose final hook is the callback. The
 * two Excel identifiers share one Excel service. Selection and unselection share
 * DeductOperateService, which takes no callback and keeps the identifier to decide each invoice's
 * mode.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.function.Consumer;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.operate.impl.BatchDeductLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.DownInvoiceLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.GetAsyncResultLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReadySelectConfirmLoginOperateService;

/**
 * 按操作标识创建操作服务
 */
public class InvoiceOperateFactory {

    /** 批量生成并确认统计表（登录后） */
    public static final String BATCH_DEDUCT = "deduct_login_batch_deduct";
    /** 下载发票（登录后） */
    public static final String DOWN_INVOICE = "deduct_login_down_invoice";
    /** 获取异步操作结果（登录后） */
    public static final String ASYNC_RESULT = "deduct_login_async_result";
    /** 预勾选确认（登录后） */
    public static final String READY_SELECT_CONFIRM = "deduct_login_ready_select_confirm";
    /** Excel 引入勾选：下载模板与上传 */
    public static final String EXCEL_SELECT_UPLOAD = "excel_select_upload";
    /** Excel 引入勾选：引入记录 */
    public static final String EXCEL_SELECT_RESULT = "excel_select_result";
    /** 勾选、撤销勾选列表中选中的发票 */
    public static final String DEDUCTION_SELECT = "deduction_select";
    /**
     * DeductOperateService also compares each invoice's operateType against this value to choose
     * mode "0".
     */
    public static final String DEDUCTION_UNSELECT = "deduction_unselect";

    /**
     * @param type     操作标识
     * @param orgId    当前组织，0 时按税号取组织
     * @param plugin   页面插件
     * @param callback 操作完成后的回调（登录类操作），参数为标题
     * @return 操作服务；未知的标识为 null
     */
    public static InvoiceOperateService newInstance(String type, Long orgId, AbstractFormPlugin plugin, Consumer<String> callback) {
        DeductionLoginOperateService loginService;
        // type must not be null, because switching on a null String throws NullPointerException.
        // An unknown non-null type returns null, which callers have to check.
        switch (type) {
            case BATCH_DEDUCT:
                return new BatchDeductLoginOperateService(type, orgId, plugin, callback);
            case READY_SELECT_CONFIRM:
                return new ReadySelectConfirmLoginOperateService(type, orgId, plugin, callback);
            case DOWN_INVOICE:
                // These two services are built with the three-argument constructor, so the
                // callback is assigned to function afterwards; without this step their final
                // callback would never run.
                loginService = new DownInvoiceLoginOperateService(type, orgId, plugin);
                loginService.function = callback;
                return loginService;
            case ASYNC_RESULT:
                loginService = new GetAsyncResultLoginOperateService(type, orgId, plugin);
                loginService.function = callback;
                return loginService;
            case EXCEL_SELECT_UPLOAD:
            case EXCEL_SELECT_RESULT:
                // The Excel service gets neither the org nor the callback.
                return new SelectInvoiceExcelService(type, plugin);
            case DEDUCTION_SELECT:
            case DEDUCTION_UNSELECT:
                // The callback is not passed on: DeductOperateService's operate shows its result
                // through its own callback.
                return new DeductOperateService(type, orgId, plugin);
            default:
                return null;
        }
    }
}
