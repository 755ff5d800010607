/*
 * Converts a decimal amount string into Chinese capital money wording. moneyCapital rounds to fen
 * and splits the result into yuan, jiao and fen. It passes the yuan part to integerCapital, which
 * reads the number digit by digit in groups of four using the three lookup tables.
 */
package kd.imc.rim.file.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额大写
 */
public class MoneyUtil {

    private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
    /**
     * Indexed by a digit's position inside its four-digit group; position 0 has no unit.
     */
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    /**
     * Indexed by group number counted from the right, so only yuan of up to 12 digits can be read;
     * a 13th digit would index past the end and throw.
     */
    private static final String[] GROUPS = {"", "万", "亿"};

    /**
     * 金额转中文大写，保留到分（四舍五入），如1130.00为"壹仟壹佰叁拾圆整"、1000.05为"壹仟圆零伍分"；
     * 负数前加"负"。
     */
    public static String moneyCapital(String amount) {
        BigDecimal value = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP);
        // Amount in fen as a long. For example, 1000.05 gives 100005, so yuan is 1000, jiao 0 and
        // fen 5; a value too large for a long throws ArithmeticException.
        long fen = value.abs().movePointRight(2).longValueExact();
        long yuan = fen / 100;
        int jiao = (int) (fen / 10 % 10);
        int cent = (int) (fen % 10);

        StringBuilder sb = new StringBuilder(value.signum() < 0 ? "负" : "");
        if (yuan > 0) {
            sb.append(integerCapital(yuan)).append('圆');
        }
        if (jiao == 0 && cent == 0) {
            return sb.append(yuan == 0 ? "零圆整" : "整").toString();
        }
        if (jiao > 0) {
            sb.append(DIGITS.charAt(jiao)).append('角');
        } else if (yuan > 0) {
            sb.append('零');
        }
        if (cent > 0) {
            sb.append(DIGITS.charAt(cent)).append('分');
        }
        return sb.toString();
    }

    /**
     * 按四位一节读数：节内连续的零读一个"零"，节单位（万、亿）只跟在有数字的节后。
     */
    private static String integerCapital(long number) {
        String digits = Long.toString(number);
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        boolean groupHasDigit = false;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - '0';
            int pos = digits.length() - 1 - i;
            if (digit == 0) {
                zero = true;
            } else {
                // The zero flag is not reset at group boundaries, so 100000001 reads 壹亿零壹: one 零
                // for the whole run, and no 万 because that group held no digit.
                if (zero) {
                    sb.append('零');
                }
                zero = false;
                groupHasDigit = true;
                sb.append(DIGITS.charAt(digit)).append(UNITS[pos % 4]);
            }
            if (pos % 4 == 0) {
                if (groupHasDigit) {
                    sb.append(GROUPS[pos / 4]);
                }
                groupHasDigit = false;
            }
        }
        return sb.toString();
    }
}
