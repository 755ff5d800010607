/*
 * Checks SM2 signatures over raw content with BouncyCastle. verify builds an SM2 signer with an
 * SM3 digest and turns the encoded public key into EC key parameters through toPublicParams and
 * generatePublicKey. It then feeds in the whole content and checks the signature. A key that
 * cannot be parsed surfaces as VerifyException with PUBLIC_KEY_ERROR, while a signature that does
 * not match simply yields false.
 */
package kd.imc.aws.ofd.util;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.aws.ofd.config.exception.VerifyException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 使用国密算法的套件验证SM2签名的签章
 */
public class SM2Util {
    private static Log LOGGER = LogFactory.getLog(SM2Util.class);

    private static final String ALGORITHM_EC = "EC";

    /**
     * 验证签名
     * @param publicKey 公钥
     * @param content 待签名内容，即待验证内容
     * @param signature 签名值
     * @return true:验证成功，false：验证失败
     */
    public static boolean verify(byte[] publicKey, byte[] content, byte[] signature) {
        // StandardDSAEncoding expects the signature as a DER sequence of r and s. No user ID is
        // given, so the signer's default ID is used.
        SM2Signer signer = new SM2Signer(StandardDSAEncoding.INSTANCE, new SM3Digest());
        CipherParameters param = toPublicParams(publicKey);
        // Passing false puts the signer into verification mode.
        signer.init(false, param);
        signer.update(content, 0, content.length);
        return signer.verifySignature(signature);
    }

    /**
     * 取公钥
     */
    private static ECPublicKeyParameters toPublicParams(byte[] publicKey) {
        try {
            PublicKey key = generatePublicKey(publicKey);
            // Converts the JCA key into the lightweight parameters that SM2Signer accepts; any
            // exception here, including a failed cast for a key that is not EC, becomes a
            // VerifyException.
            return (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(key);
        } catch (Exception e) {
            LOGGER.error(OfdErrorType.PUBLIC_KEY_ERROR.description, e);
            throw new VerifyException(OfdErrorType.PUBLIC_KEY_ERROR);
        }
    }

    /**
     * 生成公钥
     */
    private static PublicKey generatePublicKey(byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException{
        // keyBytes must be a DER-encoded X.509 SubjectPublicKeyInfo.
        KeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        Provider bc = new BouncyCastleProvider();
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_EC, bc);
        return keyFactory.generatePublic(keySpec);
    }

}
