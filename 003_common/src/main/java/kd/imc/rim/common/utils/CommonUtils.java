package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Small helpers of the channels' code.
 */
public class CommonUtils {

    /**
     * The settings type of the unit-test hook: key {@link #UNIT_TEST_MODE_KEY} "1" turns unit-test mode on; in that
     * mode the key prefix+key (e.g. "Aws-newtax_login", "Lq-FPWJSQXZ") holds the reply text the channel code uses
     * instead of calling out.
     */
    public static final String UNIT_TEST_CONFIG_TYPE = "unittest";
    public static final String UNIT_TEST_MODE_KEY = "mode";

    /** The values of a setting that lists several, separated by commas or semicolons (either width); trimmed. */
    public static List<String> getMultiValues(String configValue) {
        List<String> values = new ArrayList<>();
        if (StringUtils.isBlank(configValue)) {
            return values;
        }
        for (String value : configValue.split("[,;，；]")) {
            if (StringUtils.isNotBlank(value)) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /**
     * The reply set for prefix+key when unit-test mode is on (a setting); null when the mode is off or no reply is
     * set. Nothing is made up here.
     */
    public static String getUnitTestResult(String prefix, String key) {
        if (!"1".equals(ImcConfigUtil.getValue(UNIT_TEST_CONFIG_TYPE, UNIT_TEST_MODE_KEY))) {
            return null;
        }
        return ImcConfigUtil.getValue(UNIT_TEST_CONFIG_TYPE, prefix + key);
    }

    /** Sets each of the keys whose value is null (or absent) to "". */
    public static void jsonNullToEmptyString(JSONObject json, String... keys) {
        if (json == null || keys == null) {
            return;
        }
        for (String key : keys) {
            if (json.get(key) == null) {
                json.put(key, "");
            }
        }
    }
}
