package kd.imc.rim.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Numbers from loosely typed values.
 */
public class BigDecimalUtil {

    /** The value as BigDecimal; null, blank or not a number gives ZERO (never null). */
    public static BigDecimal transDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || StringUtils.isBlank(value.toString())) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** True for a decimal number such as "12", "-0.5" or "1.20". */
    public static boolean isNumber(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
