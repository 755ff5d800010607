package kd.imc.rim.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Settings of the application, read from plain entities of the platform store. The entities are named here and
 * nowhere else:
 * <ul>
 * <li>{@link #CONFIG_ENTITY}: rows {type, key, value}, e.g. type "rim_deduction" with its keys, the invoice-cloud
 * base URL (type "aws", key "url") and the Bw base URL (type "bw", key "url").</li>
 * <li>{@link #TAXPAYER_ENTITY}: rows {tax_no, org ({"id": orgId}), org_number, dk_type ("1".."6", the deduction
 * channel of the tax number), all_e_account (the full-digital e-tax account)}.</li>
 * <li>{@link #AWS_CONFIG_ENTITY}: rows {org ({"id": orgId}), client_id, client_secret, encrypt_key}: the org's
 * invoice-cloud access.</li>
 * </ul>
 */
public class ImcConfigUtil {

    public static final String CONFIG_ENTITY = "imc_config";
    public static final String TAXPAYER_ENTITY = "rim_taxpayer_config";
    public static final String AWS_CONFIG_ENTITY = "imc_aws_config";

    /**
     * All settings of one type as key → value, in store order (a later row with the same key wins). Empty when the
     * type has none.
     */
    public static Map<String, String> getValue(String configType) {
        Map<String, String> values = new LinkedHashMap<>();
        QFilter filter = new QFilter("type", "=", configType);
        for (DynamicObject row : QueryServiceHelper.query(CONFIG_ENTITY, "key,value", filter.toArray())) {
            values.put(row.getString("key"), row.getString("value"));
        }
        return values;
    }

    /** One setting, or null when it is not set. */
    public static String getValue(String configType, String key) {
        QFilter filter = new QFilter("type", "=", configType).and("key", "=", key);
        DynamicObject row = QueryServiceHelper.queryOne(CONFIG_ENTITY, "value", filter.toArray());
        return row == null ? null : row.getString("value");
    }
}
