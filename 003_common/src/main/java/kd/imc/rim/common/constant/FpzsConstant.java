package kd.imc.rim.common.constant;

import java.math.BigDecimal;

/**
 * 发票助手常量
 */
public class FpzsConstant {

    /**
     * The largest amount the system keeps: 15 integer digits and 6 decimals. Amounts not below it are
     * left out of the itinerary sums (DeductionUtils).
     */
    public static final BigDecimal sysMaxAmount = new BigDecimal("999999999999999.999999");
}
