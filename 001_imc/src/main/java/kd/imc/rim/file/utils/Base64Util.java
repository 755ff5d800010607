/*
 * Passes the bytes straight to the OFD package's Base64Util and returns its result unchanged.
 */
package kd.imc.rim.file.utils;

/**
 * Base64编码
 */
public class Base64Util {

    public static String base64encoder(byte[] bytes) {
        return kd.imc.aws.ofd.util.Base64Util.base64encoder(bytes);
    }
}
