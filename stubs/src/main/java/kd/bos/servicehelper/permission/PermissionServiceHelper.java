/*
 * Stand-in for the platform's permission service (kd.bos.servicehelper.permission.PermissionServiceHelper): the
 * permissions users hold, as rows of the plain entity perm_user_perm in the stand-in store
 * ({user_id, entity, perm_item, org_id}; a row without org_id, or with 0, holds the permission in every org).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static final String PERM_ENTITY = "perm_user_perm";

    /** The orgs in which the user holds the permission item on the entity: none when no row grants it. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(PERM_ENTITY, "org_id", new QFilter[]{
                new QFilter("user_id", "=", userId), new QFilter("entity", "=", entityNum),
                new QFilter("perm_item", "=", permItemId)})) {
            if (row.getLong("org_id") == 0L) {
                return new HasPermOrgResult(true, orgs);
            }
            orgs.add(row.getLong("org_id"));
        }
        return new HasPermOrgResult(false, orgs);
    }
}
