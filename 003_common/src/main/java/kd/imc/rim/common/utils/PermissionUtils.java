package kd.imc.rim.common.utils;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * The orgs the current user may work in.
 */
public class PermissionUtils {

    /**
     * The orgs in which the current user holds the permission item on the entity. The platform stand-in keeps no
     * permissions, so this is the org of the request context only (not all orgs), whatever the view, entity and
     * permission item.
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entity, String permItemId) {
        return new HasPermOrgResult(false, Collections.singletonList(RequestContext.get().getOrgId()));
    }
}
