/*
 * Hashes UTF-8 text with the JDK's MessageDigest and returns the digest as lowercase hex; both
 * public methods go through one helper that takes the algorithm name.
 */
package kd.imc.rim.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Digests of UTF-8 text as lowercase hex.
 */
public class MD5 {

    public static String md5Hex(String text) {
        return hex("MD5", text);
    }

    public static String SHA256Hex(String text) {
        return hex("SHA-256", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // Two hex digits per byte give 32 characters for MD5 and 64 for SHA-256; a null text
            // throws NullPointerException here.
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " is not available", e);
        }
    }
}
