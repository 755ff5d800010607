/*
 * Encodes byte arrays as Base64 text with Apache Commons Codec's Base64.
 */
package kd.imc.aws.ofd.util;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64编码
 */
public class Base64Util {

    public static String base64encoder(byte[] bytes) {
        return Base64.encodeBase64String(bytes);
    }
}
