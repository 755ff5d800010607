/*
 * Verifies every electronic seal in an OFD's default document. The Signatures list is read through
 * ofdrw's ResourceLocator, and each Signature.xml goes to verifyOne. verifyOne parses the
 * SES_Signature in SignedValue.dat, checks the protected files' SM3 digests, the seal's hash of
 * Signature.xml and the SM2 signature, and returns the signer certificate. The locator's current
 * directory is shared state, so it is saved and restored around each seal. Failures travel as
 * VerifyException up to verifySignAndGetCerInfo, which turns the first one into errcode and
 * description.
 */
package kd.imc.aws.ofd.util.ofd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.aws.ofd.config.exception.VerifyException;
import kd.imc.aws.ofd.util.OfdErrorType;
import kd.imc.aws.ofd.util.SM2Util;
import kd.imc.aws.ofd.util.SM3Util;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.ofdrw.core.basicType.ST_Loc;
import org.ofdrw.core.signatures.Signatures;
import org.ofdrw.core.signatures.range.Reference;
import org.ofdrw.core.signatures.range.References;
import org.ofdrw.core.signatures.sig.Signature;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.reader.ResourceLocator;

/**
 * 验证ofd的电子签章（GB/T 33190 签名结构；签名值为 GB/T 38540 V4 或 GM/T 0031 V1 的电子签章数据）
 */
public class OfdSignUtil {
    private static Log LOGGER = LogFactory.getLog(OfdSignUtil.class);

    /**
     * 证书扩展项：企业税号（GM/T 0015）
     */
    private static final String TAX_NO_OID = "1.2.156.10260.4.1.5";

    /**
     * SM3 算法标识
     */
    private static final String SM3_OID = "1.2.156.10197.1.401";

    /**
     * 验证ofd的签章
     * @param taxNoMode 纳税人识别号模式：每个签章者证书都须带有税号扩展项
     * @return true:全部签章验证通过
     */
    public static boolean verifySign(byte[] ofdBytes, boolean taxNoMode) {
        // verifySignAndGetCerInfo puts result on every return path, so this unboxing does not meet
        // null.
        return (Boolean) verifySignAndGetCerInfo(ofdBytes, taxNoMode, false).get("result");
    }

    /**
     * 验证ofd的签章，并获取第一个签章者证书的信息
     * @param taxNoMode 纳税人识别号模式：每个签章者证书都须带有税号扩展项
     * @param onlyReadCert true:只读取证书，不验证摘要和签名值
     * @return result(Boolean)、errcode、description，及证书信息 subject、issuer、serialNumber(16进制)、
     * notBefore、notAfter(yyyy-MM-dd HH:mm:ss)、taxNo(无则为null)
     */
    public static Map<String, Object> verifySignAndGetCerInfo(byte[] ofdBytes, boolean taxNoMode, boolean onlyReadCert) {
        Map<String, Object> result = new HashMap<>();
        // Stays SUCCESS only if no seal throws; the first failure ends the loop and sets the
        // error.
        OfdErrorType type = OfdErrorType.SUCCESS;
        try (OFDReader reader = new OFDReader(new ByteArrayInputStream(ofdBytes))) {
            ResourceLocator rl = reader.getResourceLocator();
            ST_Loc signsLoc = reader.getDefaultDocSignaturesPath();
            List<org.ofdrw.core.signatures.Signature> signs = signsLoc == null ? null
                    : rl.get(signsLoc, Signatures::new).getSignatures();
            // A missing Signatures entry and an empty list both count as CHECK_SIGN_ERROR.
            if (signs == null || signs.isEmpty()) {
                // 没有签章
                throw new VerifyException(OfdErrorType.CHECK_SIGN_ERROR);
            }
            // Signatures.xml 中的 BaseLoc 相对于它所在的目录
            rl.cd(signsLoc.parent());
            for (org.ofdrw.core.signatures.Signature sign : signs) {
                // Without restore, the next BaseLoc would resolve from the previous seal's
                // directory, because verifyOne changes directory.
                rl.save();
                try {
                    X509Certificate cert = verifyOne(rl, sign.getBaseLoc(), onlyReadCert);
                    String taxNo = getTaxNo(cert);
                    // In taxNoMode, a certificate without the tax extension fails the whole check
                    // even when the digests and signature verify.
                    if (taxNoMode && taxNo == null) {
                        throw new VerifyException(OfdErrorType.SIGN_CERT_NOT_CORRECT);
                    }
                    // Only the first seal's certificate is reported. If a later seal fails, the
                    // map keeps that certificate info alongside result false.
                    if (!result.containsKey("subject")) {
                        putCertInfo(result, cert, taxNo);
                    }
                } finally {
                    rl.restore();
                }
            }
        } catch (VerifyException e) {
            type = e.getErrorType();
            // Verification failures are logged at info level, and every other exception is logged
            // as an error with its stack.
            LOGGER.info("ofd签章验证不通过：{}", type.description);
        } catch (Exception e) {
            // 文件或签章数据无法解析
            LOGGER.error(OfdErrorType.CHECK_SIGN_ERROR.description, e);
            type = OfdErrorType.CHECK_SIGN_ERROR;
        }
        // errcode and description come from the final type, e.g. HASH_NOT_CORRECT when a
        // referenced file's digest differs.
        result.put("result", type == OfdErrorType.SUCCESS);
        result.put("errcode", type.errcode);
        result.put("description", type.description);
        return result;
    }

    /**
     * 验证一个签章，返回签章者证书
     * @param signLoc Signature.xml 的位置
     */
    private static X509Certificate verifyOne(ResourceLocator rl, ST_Loc signLoc, boolean onlyReadCert) throws IOException, org.dom4j.DocumentException {
        Signature sig = rl.get(signLoc, Signature::new);
        // The bytes are read before cd, because signLoc is relative to the Signatures directory.
        // They are hashed as-is in step 2.
        byte[] sigXml = Files.readAllBytes(rl.getFile(signLoc));
        // Signature.xml 中的相对路径相对于它所在的目录
        rl.cd(signLoc.parent());
        byte[] signedValue = Files.readAllBytes(rl.getFile(sig.getSignedValue()));

        // SignedValue.dat 是电子签章数据 SES_Signature：
        // V4 (GB/T 38540) SEQUENCE {toSign, cert OCTET STRING, signatureAlgID, signature BIT STRING, [timeStamp]}
        // V1 (GM/T 0031) SEQUENCE {toSign, signature BIT STRING}，证书在 toSign 的第6项
        // 两版 toSign 的第4项都是原文杂凑值 dataHash
        ASN1Sequence ses = ASN1Sequence.getInstance(signedValue);
        ASN1Sequence toSign = ASN1Sequence.getInstance(ses.getObjectAt(0));
        // Two elements mean V1; any other count is read with the V4 layout.
        boolean v1 = ses.size() == 2;
        ASN1OctetString certBytes = ASN1OctetString.getInstance(v1 ? toSign.getObjectAt(5) : ses.getObjectAt(1));
        ASN1BitString signature = ASN1BitString.getInstance(ses.getObjectAt(v1 ? 1 : 3));
        ASN1BitString dataHash = ASN1BitString.getInstance(toSign.getObjectAt(3));
        X509Certificate cert = readCert(certBytes.getOctets());
        // onlyReadCert skips all three checks but still parses the ASN.1 and the certificate, so
        // malformed seal data still fails.
        if (!onlyReadCert) {
            // 1. 被保护文件的摘要
            checkReferences(rl, sig.getSignedInfo().getReferences());
            // 2. 签章数据中的原文杂凑值即 Signature.xml 的摘要
            if (!Arrays.equals(SM3Util.doDigest(sigXml), dataHash.getOctets())) {
                throw new VerifyException(OfdErrorType.HASH_NOT_CORRECT);
            }
            // 3. 签章者对待签章数据（DER）的签名值
            if (!SM2Util.verify(cert.getPublicKey().getEncoded(), toSign.getEncoded("DER"), signature.getOctets())) {
                throw new VerifyException(OfdErrorType.SIGN_NOT_CORRECT);
            }
        }
        return cert;
    }

    /**
     * 逐个比对被保护文件的 SM3 摘要
     */
    private static void checkReferences(ResourceLocator rl, References refs) throws IOException {
        String method = refs.getCheckMethod();
        // 未写摘要方法时按 SM3
        if (method != null && !"SM3".equalsIgnoreCase(method) && !SM3_OID.equals(method)) {
            throw new VerifyException(OfdErrorType.HASH_IDENTIFIES_ERROR);
        }
        for (Reference ref : refs.getReferences()) {
            // FileRef resolves from the locator's current directory, which verifyOne has set to
            // the seal's own directory. An empty reference list passes.
            byte[] file = Files.readAllBytes(rl.getFile(ref.getFileRef()));
            if (!Arrays.equals(SM3Util.doDigest(file), ref.getCheckValue())) {
                throw new VerifyException(OfdErrorType.HASH_NOT_CORRECT);
            }
        }
    }

    /**
     * 读取签章者证书（DER）
     */
    private static X509Certificate readCert(byte[] certBytes) {
        try {
            // A new BouncyCastle provider instance is passed directly, so nothing is added to the
            // global provider list.
            CertificateFactory factory = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
        } catch (Exception e) {
            LOGGER.error(OfdErrorType.SIGN_READ_CERT_ERROR.description, e);
            // Any parse failure, including bytes that are not a certificate, becomes
            // SIGN_READ_CERT_ERROR.
            throw new VerifyException(OfdErrorType.SIGN_READ_CERT_ERROR);
        }
    }

    /**
     * 取证书的税号扩展项，没有则返回null
     */
    private static String getTaxNo(X509Certificate cert) {
        // getExtensionValue returns the value wrapped in a DER OCTET STRING, which the next step
        // unwraps.
        byte[] ext = cert.getExtensionValue(TAX_NO_OID);
        if (ext == null) {
            return null;
        }
        byte[] value = ASN1OctetString.getInstance(ext).getOctets();
        try {
            ASN1Primitive primitive = ASN1Primitive.fromByteArray(value);
            // An ASN.1 string type such as UTF8String or PrintableString yields its text. Any
            // other ASN.1 type falls through to the raw decoding below.
            if (primitive instanceof ASN1String) {
                return ((ASN1String) primitive).getString();
            }
        } catch (IOException e) {
            // 有的证书直接存放税号文本，不是ASN.1编码
        }
        // Reached both for non-string ASN.1 values and for unparsable bytes, which are read as
        // UTF-8 text.
        return new String(value, StandardCharsets.UTF_8);
    }

    private static void putCertInfo(Map<String, Object> result, X509Certificate cert, String taxNo) {
        // SimpleDateFormat uses the JVM default time zone, so notBefore and notAfter follow the
        // server's zone setting.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        result.put("subject", X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString());
        result.put("issuer", X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).toString());
        // Lowercase hex without leading zeros, e.g. serial 255 becomes ff.
        result.put("serialNumber", cert.getSerialNumber().toString(16));
        result.put("notBefore", format.format(cert.getNotBefore()));
        result.put("notAfter", format.format(cert.getNotAfter()));
        result.put("taxNo", taxNo);
    }
}
