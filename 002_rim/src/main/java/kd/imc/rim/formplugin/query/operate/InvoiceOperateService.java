/*
 * Base for invoice page operations: a subclass implements operate and may override the
 * close-callback and upload hooks, which do nothing by default. checkPermission asks
 * PermissionUtils, through the plugin's view, which orgs hold the given permission item on
 * rim_invoice.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.context.RequestContext;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.imc.rim.common.utils.PermissionUtils;

/**
 * 发票页面的操作服务：页面插件按操作标识（type）由 InvoiceOperateFactory 创建，执行 operate，并把弹出页面的关闭回调与上传事件转给它
 */
public abstract class InvoiceOperateService {

    /** 操作标识，也是弹出页面关闭回调的 action id */
    protected String type;

    /** 发起操作的页面插件 */
    protected AbstractFormPlugin plugin;

    public abstract void operate();

    /**
     * 弹出页面关闭后的处理，默认无
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    /**
     * 页面上传文件后的处理，默认无
     */
    public void afterUpload(UploadEvent evt) {
    }

    /**
     * 当前用户在当前组织是否有该权限项（发票池上的权限）
     */
    protected boolean checkPermission(String permKey) {
        HasPermOrgResult orgs = PermissionUtils.getAllPermOrgs(plugin.getView(), "rim_invoice", permKey);
        // The check passes when the permission covers every org, or when the current request's org
        // id is among the returned orgs.
        return orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(RequestContext.get().getOrgId());
    }
}
