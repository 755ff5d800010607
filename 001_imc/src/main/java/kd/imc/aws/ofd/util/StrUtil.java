/*
 * Null-safe CharSequence-to-String conversion that returns the given default for null.
 */
package kd.imc.aws.ofd.util;

/**
 * 字符串工具
 */
public class StrUtil {

    public static String nullToDefault(CharSequence str, String defaultStr) {
        return str == null ? defaultStr : str.toString();
    }
}
