/*
 * Tests a character sequence for being null or of length zero.
 */
package kd.imc.rim.file.utils;

/**
 * 字符串工具
 */
public class StrUtil {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
