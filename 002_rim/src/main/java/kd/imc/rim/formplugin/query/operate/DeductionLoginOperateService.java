/*
 * Base for operations that must first log each tax number in to its deduction channel. Subclasses
 * supply the per-tax-number work in afterLoginDoOperation, and can add up their outcomes with
 * setOperationResult2Cache. Pending tax numbers live in the page cache rather than in fields,
 * because a manual login page interrupts the loop and another instance resumes it. operate clears
 * the previous result first. Each tax number is removed from the cache before its operation runs.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.function.Consumer;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 税局登录后操作：页面缓存 deduct_tax_no（税号 → 该税号的操作参数）中的税号逐个登录其抵扣渠道，登录后执行
 * afterLoginDoOperation（登录失败时带失败原因），全部完成后回调（参数为页面缓存 deduct_title）。
 * 渠道要求手工登录时打开登录页面，关闭回调的 action id 为 type；页面插件把关闭事件转给新建的同类服务，
 * 由 closedCallBack 从页面缓存接着处理：处理完的税号即从缓存中去掉，第一个税号就是等待手工登录的那个。
 */
public abstract class DeductionLoginOperateService extends InvoiceOperateService {

    /** 页面缓存：待处理的税号 → 操作参数 */
    protected static final String TAX_NO_CACHE = "deduct_tax_no";

    /** 页面缓存：操作标题 */
    protected static final String TITLE_CACHE = "deduct_title";

    /** 页面缓存：操作结果 {errcode, description, message, successNum, failNum}，DeductionUtils.showResult 读取 */
    protected static final String RESULT_CACHE = "operation_result";

    /** 当前组织，0 或空时按税号取组织 */
    protected Long currentOrgId;

    /** 全部税号处理完后的回调 */
    protected Consumer<String> function;

    public DeductionLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this.type = type;
        this.currentOrgId = currentOrgId;
        this.plugin = plugin;
    }

    /**
     * With the three-argument constructor, function stays null unless set later, and then no final
     * callback runs.
     */
    public DeductionLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> function) {
        this(type, currentOrgId, plugin);
        this.function = function;
    }

    /**
     * 一个税号登录后的操作
     *
     * @param dkType    抵扣渠道类型
     * @param taxNo     税号
     * @param configObj 该税号的操作参数
     * @param failMsg   登录失败原因，登录成功时为空
     */
    public abstract void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg);

    @Override
    public void operate() {
        // Clears the result of an earlier run so setOperationResult2Cache starts counting from
        // zero.
        plugin.getPageCache().remove(RESULT_CACHE);
        loginLoop(false);
    }

    /**
     * 手工登录页面关闭：再问一次该税号的登录状态，仍需手工登录时按登录失败处理，然后接着处理其余税号
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only the close of the login page opened under this operation's type resumes the loop;
        // other closed callbacks are ignored.
        if (StringUtils.equals(type, evt.getActionId())) {
            loginLoop(true);
        }
    }

    private void loginLoop(boolean resumed) {
        IPageCache pageCache = plugin.getPageCache();
        String cached = pageCache.get(TAX_NO_CACHE);
        // With nothing cached there is nothing to do, and the final callback does not run either.
        if (StringUtils.isEmpty(cached)) {
            return;
        }
        // OrderedField keeps the cached key order, so the first key is the earliest pending tax
        // number and the one whose login page was opened.
        JSONObject taxNos = JSON.parseObject(cached, Feature.OrderedField);
        while (!taxNos.isEmpty()) {
            String taxNo = taxNos.keySet().iterator().next();
            String dkType = DeductionConstant.getDkType(taxNo);
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getOrgId(taxNo));
            JSONObject login = deductService.login(taxNo);
            String failMsg = "";
            // A failed login does not stop the loop: its description becomes failMsg and the
            // operation still runs.
            if (!ResultContant.isSuccess(login)) {
                failMsg = login.getString(ResultContant.DESCRIPTION);
            } else if (deductService.needOpenLoginPage(login.getJSONObject(ResultContant.DATA))) {
                // On a first pass the login page is shown and the loop returns with the tax number
                // still cached. After the page closes, a retry that still needs manual login is
                // reported as NEED_LOGIN instead of reopening the page, so the loop cannot stall
                // on one tax number.
                if (!resumed) {
                    JSONObject data = login.getJSONObject(ResultContant.DATA);
                    data.put("taxNo", taxNo);
                    deductService.showLoginPage(data, plugin, type);
                    return;
                }
                failMsg = ErrorType.NEED_LOGIN.getName();
            }
            // Only the first tax number after a resume is treated this way; later ones may open
            // the login page again.
            resumed = false;
            JSONObject configObj = taxNos.getJSONObject(taxNo);
            taxNos.remove(taxNo);
            // The cache is rewritten before afterLoginDoOperation. If that call opens a page or
            // throws, a later resume will not handle this tax number again.
            pageCache.put(TAX_NO_CACHE, taxNos.toJSONString());
            afterLoginDoOperation(dkType, taxNo, configObj, failMsg);
        }
        // Reached only when every cached tax number has been handled; returning for the login page
        // defers this until the resumed loop finishes.
        if (function != null) {
            function.accept(pageCache.get(TITLE_CACHE));
        }
    }

    private Long getOrgId(String taxNo) {
        // A positive currentOrgId wins. If it is null, zero or negative, the org is looked up by
        // tax number.
        return currentOrgId != null && currentOrgId > 0 ? currentOrgId : TenantUtils.getOrgByNumberOrTaxNo(null, taxNo);
    }

    /**
     * 把一个税号的操作结果记入页面缓存 operation_result；同一轮已有结果时累加成功、失败数并接上说明
     */
    protected void setOperationResult2Cache(JSONObject resultInfo) {
        // A missing entry parses to null, so the first result of a run is stored as it is.
        JSONObject cached = JSON.parseObject(plugin.getPageCache().get(RESULT_CACHE));
        if (cached != null) {
            // For example, cached counts of 3 successes and 1 failure plus a new 2 and 0 give 5
            // and 1.
            resultInfo.put("successNum", cached.getIntValue("successNum") + resultInfo.getIntValue("successNum"));
            resultInfo.put("failNum", cached.getIntValue("failNum") + resultInfo.getIntValue("failNum"));
            String before = StringUtils.isEmpty(cached.getString("message")) ? "" : cached.getString("message");
            String message = StringUtils.isEmpty(resultInfo.getString("message")) ? "" : resultInfo.getString("message");
            // A line separator is added only when both messages are non-empty and the earlier one
            // does not already end with it, so "A：x" and "B：y" become two lines.
            if (!before.isEmpty() && !message.isEmpty() && !before.endsWith(ViewUtil.LINE_SEPARATOR)) {
                before += ViewUtil.LINE_SEPARATOR;
            }
            resultInfo.put("message", before + message);
        }
        plugin.getPageCache().put(RESULT_CACHE, resultInfo.toJSONString());
    }
}
