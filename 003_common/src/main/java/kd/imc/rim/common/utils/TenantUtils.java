package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Org and tax number of a taxpayer, from the taxpayer settings ({@link ImcConfigUtil#TAXPAYER_ENTITY}).
 */
public class TenantUtils {

    /**
     * The org with this org number, else the org of this tax number; 0 when neither is set up (never null: the
     * callers compare with {@code <= 0}).
     */
    public static Long getOrgByNumberOrTaxNo(String orgNumber, String taxNo) {
        DynamicObject row = null;
        if (StringUtils.isNotEmpty(orgNumber)) {
            row = QueryServiceHelper.queryOne(ImcConfigUtil.TAXPAYER_ENTITY, "org.id AS orgid",
                    new QFilter("org_number", "=", orgNumber).toArray());
        }
        if (row == null && StringUtils.isNotEmpty(taxNo)) {
            row = QueryServiceHelper.queryOne(ImcConfigUtil.TAXPAYER_ENTITY, "org.id AS orgid",
                    new QFilter("tax_no", "=", taxNo).toArray());
        }
        return row == null ? 0L : row.getLong("orgid");
    }

    /** The tax number set up for the org, or null when there is none. */
    public static String getTaxNoByOrgId(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ImcConfigUtil.TAXPAYER_ENTITY, "tax_no",
                new QFilter("org.id", "=", orgId).toArray());
        return row == null ? null : row.getString("tax_no");
    }
}
