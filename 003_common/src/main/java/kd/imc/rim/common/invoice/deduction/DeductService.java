/*
 * Gives each channel subclass default behavior. Optional operations return notSupport, all login
 * overloads funnel into login(String), which succeeds without contacting anything, and the
 * abstract methods are those every channel must supply. syncGetTaxperiod is built on
 * queryTaxperiod and reduces its reply to the bare period string.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 抵扣勾选渠道服务：每个渠道（乐企、百望、数电税局、航信）一个实现，由 DeductServiceFactory 按渠道类型创建。
 * 渠道不支持的功能返回 0002 "暂不支持该功能"。
 */
public abstract class DeductService {

    /**
     * Not assigned here. Left for subclasses to set.
     */
    protected Long orgId;

    /**
     * 不支持的功能
     */
    protected JSONObject notSupport() {
        // Every optional operation that a subclass does not override returns this reply.
        return ResultContant.createJSONObject("0002", "该渠道暂不支持该功能");
    }

    /**
     * 登录，默认渠道无需登录
     */
    public JSONObject login(String taxNo) {
        // Returns success without any call, so channels that need no session work unchanged.
        return ResultContant.createSuccessJSONObject();
    }

    public JSONObject login(String taxNo, String operationKey, AbstractFormPlugin plugin) {
        // The form plugin and operation key are ignored here, so the call reduces to
        // login(String).
        return login(taxNo);
    }

    public JSONObject login(JSONObject param) {
        // A null param passes a null tax number on to login(String).
        return login(param == null ? null : param.getString("taxNo"));
    }

    public void showLoginPage(JSONObject param, AbstractFormPlugin plugin, String actionId) {
    }

    public void clearLoginState(String taxNo) {
    }

    /**
     * 登录结果要求手工登录（needLogin 为 "1"）时，打开 bdm_tax_login 页面
     */
    public boolean needOpenLoginPage(JSONObject data) {
        // Only the string "1" counts. A missing data object or any other value means no manual
        // login page.
        return data != null && "1".equals(data.getString("needLogin"));
    }

    /**
     * 查询当前税款所属期，成功时 data.skssq 为 yyyyMM
     */
    public abstract JSONObject queryTaxperiod(String taxNo);

    public String syncGetTaxperiod(String taxNo) {
        JSONObject result = queryTaxperiod(taxNo);
        // A null reply, an unsuccessful reply or a missing data object all give null, so callers
        // can only tell "period unknown" from a period string.
        if (result == null || !ResultContant.isSuccess(result) || result.getJSONObject("data") == null) {
            return null;
        }
        return result.getJSONObject("data").getString("skssq");
    }

    public JSONObject changeTaxperiod(JSONObject bodyJson) {
        return notSupport();
    }

    public abstract JSONObject queryInvoices(JSONObject bodyJson);

    public abstract JSONObject getStatisticTable(JSONObject bodyJson);

    public abstract JSONObject createStatisticTable(JSONObject bodyJson);

    public abstract JSONObject cancelStatisticTable(JSONObject bodyJson);

    public abstract JSONObject confirmStatisticTable(JSONObject paramJson);

    public JSONObject queryStatisticTable(JSONObject param) {
        return notSupport();
    }

    public JSONObject queryConfirmStatisticTable(JSONObject param) {
        return notSupport();
    }

    public abstract JSONObject gxInvoices(JSONObject bodyJson);

    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
        return notSupport();
    }

    /**
     * 往期勾选发票，按发票类型查询的版本（第三个参数为 null 时不区分类型）
     */
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod) {
        // The cast selects the String overload, which returns notSupport unless a subclass
        // overrides it. It is not the abstract boolean variant.
        return queryHistoryStatistics(taxNo, taxPeriod, (String) null);
    }

    public abstract JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics);

    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType) {
        return notSupport();
    }

    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType, String synctype) {
        return notSupport();
    }

    public JSONObject queryHistoryStatisticsTable(String taxNo, String taxPeriod) {
        return notSupport();
    }

    public JSONObject applyFullInvoice(JSONObject paramJson) {
        return notSupport();
    }

    public JSONObject downFullInvoice(JSONObject paramJson) {
        return notSupport();
    }

    public abstract JSONObject getDrawbackStatisticTable(JSONObject paramJson);

    public abstract JSONObject drawbackStatisticConfirm(JSONObject paramJson);

    public JSONObject applyInvoiceFile(JSONObject paramJson) {
        return notSupport();
    }

    public JSONObject downInvoiceFile(JSONObject paramJson) {
        return notSupport();
    }
}
