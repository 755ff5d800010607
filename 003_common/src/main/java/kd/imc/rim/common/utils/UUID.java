package kd.imc.rim.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Ids as strings (not java.util.UUID): random ids, request ids and batch numbers.
 */
public class UUID {

    private static final String TIME_PATTERN = "yyyyMMddHHmmssSSS";

    /** A random id: the 32 hex digits of a random java.util.UUID, without dashes. */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** A random id of digits only: the millisecond time and 6 random digits (zero-padded). */
    public static String randomUUIDZero() {
        return System.currentTimeMillis() + getRandomNum(6);
    }

    /** The request id of a call to the invoice cloud. */
    public static String getReqid() {
        return randomUUID();
    }

    /** A new batch number: the time to the millisecond and 4 random digits. */
    public static String getBatchNo() {
        return new SimpleDateFormat(TIME_PATTERN).format(new Date()) + getRandomNum(4);
    }

    /** A new batch number of the tax number: the tax number, the time to the millisecond and 4 random digits. */
    public static String getBatchNoByTaxNo(String taxNo) {
        return (taxNo == null ? "" : taxNo) + getBatchNo();
    }

    /** digits random decimal digits (leading zeros kept). */
    public static String getRandomNum(int digits) {
        StringBuilder s = new StringBuilder();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < digits; i++) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }
}
