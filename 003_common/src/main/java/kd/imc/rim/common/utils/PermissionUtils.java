package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The orgs the current user may work in.
 */
public class PermissionUtils {

    /**
     * The orgs in which the current user holds the permission item on the entity, as the platform's permission
     * service answers.
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entity, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()), entity, permItemId);
    }
}
