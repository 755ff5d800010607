package kd.imc.rim.common.utils;

/**
 * The application's settings by type and key (rows of {@link ImcConfigUtil#CONFIG_ENTITY}); the code reads the
 * type "rim_deduction" through here.
 */
public class RimConfigUtils {

    /** The value, or null when it is not set. */
    public static String getConfig(String configType, String key) {
        return ImcConfigUtil.getValue(configType, key);
    }
}
