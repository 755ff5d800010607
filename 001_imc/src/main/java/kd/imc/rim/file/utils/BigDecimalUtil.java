/*
 * Converts number strings from JSON data into BigDecimal.
 */
package kd.imc.rim.file.utils;

import java.math.BigDecimal;

/**
 * 金额工具
 */
public class BigDecimalUtil {

    /**
     * JSON中的数字字符串转BigDecimal；空值或非数字（如"***"）为0，不返回null。
     */
    public static BigDecimal getJsonBigDecimalVal(String value) {
        if (StrUtil.isEmpty(value)) {
            return BigDecimal.ZERO;
        }
        // Trimming lets " 12.50 " parse as 12.50; "***" throws NumberFormatException and yields 0.
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
