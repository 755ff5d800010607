/*
 * Computes SM3 digests through the BouncyCastle provider and returns them as raw bytes or as
 * Base64 text; any failure is reported as a VerifyException carrying a hash error type.
 */
package kd.imc.aws.ofd.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.aws.ofd.config.exception.VerifyException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 计算摘要
 */
public class SM3Util {
    private static Log LOGGER = LogFactory.getLog(SM3Util.class);

    /**
     * 计算某份文件SM3摘要，返回Base64字符串
     */
    public static String doDigestToBase64Str(byte[] bytes) {
        // Encodes the 32-byte SM3 digest, which gives 44 Base64 characters with padding, since
        // ceil(32/3) = 11 groups of 4.
        return Base64Util.base64encoder(doDigest(bytes));
    }

    /**
     * 计算某份文件SM3摘要
     */
    public static byte[] doDigest(byte[] bytes) {
        MessageDigest messageDigest = createMessageDigest();
        byte[] digest;
        try {
            // Null input is treated as empty, so the result is the 32-byte digest of no data
            // rather than an error.
            if (null != bytes) {
                // 将文件流输入摘要计算方法
                messageDigest.update(bytes);
            }
            // 输出数字摘要
            digest = messageDigest.digest();
        } catch (Exception e) {
            LOGGER.error(OfdErrorType.HASH_ERROR.description, e);
            throw new VerifyException(OfdErrorType.HASH_ERROR);
        }
        return digest;
    }


    /**
     * sm3 摘要算法标识
     */
    private static final String ALGORITHM_NAME = "SM3";

    /**
     * 创建摘要工具类
     */
    private static MessageDigest createMessageDigest() {
        // A new provider is built on each call and is never null, so the provider-specific lookup
        // is the branch taken; if SM3 cannot be found, HASH_IDENTIFIES_ERROR is raised.
        Provider bc = new BouncyCastleProvider();
        try {
            return null == bc ?
                    MessageDigest.getInstance(ALGORITHM_NAME) : MessageDigest.getInstance(ALGORITHM_NAME, bc);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(OfdErrorType.HASH_IDENTIFIES_ERROR.description, e);
            throw new VerifyException(OfdErrorType.HASH_IDENTIFIES_ERROR);
        }
    }
}
