/*
 * Blocks the list from opening without a license. preOpenForm calls the imc/bdm LicenseService
 * with the current org and app id and returns early on success. Otherwise it cancels opening and
 * shows a NO_ACCESS message, plus the reason taken from the reply or the exception.
 */
package kd.imc.rim.common.license;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 需要收票许可的列表：打开前向许可服务（LicenseService.checkLicense(orgId, "rim")）检查当前组织的许可，没有许可或检查失败时
 * 不打开列表，并提示原因。
 */
public class LicenseListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(LicenseListPlugin.class);

    private static final String APP_ID = "rim";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String reason;
        try {
            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm", "LicenseService",
                    "checkLicense", RequestContext.get().getOrgId(), APP_ID);
            if (ResultContant.isSuccess(result)) {
                return;
            }
            // When the reply is null, reason stays null and the message holds only the NO_ACCESS
            // name.
            reason = result == null ? null : result.getString(ResultContant.DESCRIPTION);
        } catch (Exception ex) {
            // Any exception, including a failed cast of the reply, is logged and blocks opening
            // just like a failed check.
            LOGGER.error("许可检查失败", ex);
            reason = ex.getMessage();
        }
        String message = ErrorType.NO_ACCESS.getName() + (reason == null ? "" : "：" + reason);
        e.setCancel(true);
        e.setCancelMessage(message);
        getView().showErrorNotification(message);
    }
}
