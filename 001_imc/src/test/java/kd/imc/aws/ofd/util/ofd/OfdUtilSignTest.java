/*
 * Signs a one-page test OFD with a freshly generated SM2 key, a self-signed certificate and a V4
 * seal. It then checks OfdUtil and OfdSignUtil on the signed file, on copies with one byte
 * flipped, and on an unsigned file. Whether the certificate carries a tax number decides the
 * tax-mode result.
 */
package kd.imc.aws.ofd.util.ofd;

import static org.junit.Assert.*;

import java.io.*;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.zip.*;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.ofdrw.gm.ses.v1.SES_ESPictrueInfo;
import org.ofdrw.gm.ses.v1.SES_Header;
import org.ofdrw.gm.ses.v4.*;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.sign.OFDSigner;
import org.ofdrw.sign.signContainer.SESV4Container;

public class OfdUtilSignTest {

    @Test
    public void verifySign() throws Exception {
        byte[] ofd = sign("91110000MA01TEST0X");
        assertTrue(OfdUtil.verifySign(ofd));
        assertTrue(OfdUtil.verifySignTax(ofd));
        // The tax number put into the certificate extension is read back under taxNo.
        assertEquals("91110000MA01TEST0X", OfdSignUtil.verifySignAndGetCerInfo(ofd, true, false).get("taxNo"));
        // 被保护文件改了一个字节 / 签名值改了一个字节
        assertFalse(OfdUtil.verifySign(tamper(ofd, "Content.xml")));
        // The two tampered copies give different error codes: 2003 for the content file and 2006
        // for the signature value.
        assertEquals("2003", OfdSignUtil.verifySignAndGetCerInfo(tamper(ofd, "Content.xml"), false, false).get("errcode"));
        assertEquals("2006", OfdSignUtil.verifySignAndGetCerInfo(tamper(ofd, "SignedValue.dat"), false, false).get("errcode"));
        // 未签章
        assertFalse(OfdUtil.verifySign(OfdTestFiles.pagesOfd(1)));
    }

    @Test
    public void taxModeNeedsTaxNo() throws Exception {
        byte[] ofd = sign(null);
        // Without the tax-number extension the signature still verifies, but tax mode rejects it.
        assertTrue(OfdUtil.verifySign(ofd));
        assertFalse(OfdUtil.verifySignTax(ofd));
    }

    /** 用临时 SM2 密钥、自签证书和 V4 电子印章给 OfdTestFiles 的 OFD 盖章 */
    static byte[] sign(String taxNo) throws Exception {
        Provider bc = new BouncyCastleProvider();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", bc);
        // The SM2 curve, named through the Bouncy Castle provider rather than a default JCE one.
        g.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair kp = g.generateKeyPair();
        X500Name dn = new X500Name("CN=test");
        // Subject and issuer are the same name, with serial 1, valid from now for 86400000 ms,
        // which is one day.
        X509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(dn, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), dn, kp.getPublic());
        if (taxNo != null) {
            // A non-critical extension holding the tax number as a UTF-8 string, added only when
            // taxNo is given.
            cb.addExtension(new ASN1ObjectIdentifier("1.2.156.10260.4.1.5"), false, new DERUTF8String(taxNo));
        }
        X509Certificate cert = new JcaX509CertificateConverter().setProvider(bc)
                .getCertificate(cb.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(bc).build(kp.getPrivate())));
        ASN1GeneralizedTime now = new ASN1GeneralizedTime(new Date());
        // Creation date, validity start and validity end are all set to the same instant.
        SES_ESPropertyInfo prop = new SES_ESPropertyInfo().setType(new ASN1Integer(1)).setName(new DERUTF8String("seal"))
                .setCertListType(SES_ESPropertyInfo.CertListType)
                .setCertList(SES_CertList.getInstance(SES_ESPropertyInfo.CertListType, new DERSequence(new DEROctetString(cert.getEncoded()))))
                .setCreateDate(now).setValidStart(now).setValidEnd(now);
        SES_SealInfo info = new SES_SealInfo().setHeader(new SES_Header(SES_Header.V4, new DERIA5String("T")))
                .setEsID("1").setProperty(prop).setPicture(new SES_ESPictrueInfo().setType("PNG").setData(new byte[1]).setWidth(40).setHeight(40));
        SESeal seal = new SESeal().seteSealInfo(info).setCert(cert).setSignAlgID(GMObjectIdentifiers.sm2sign_with_sm3).setSignedValue(new byte[64]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Signs a new one-page OFD; the signer is closed before out is read, so the signed package
        // is fully written.
        try (OFDSigner signer = new OFDSigner(new OFDReader(new ByteArrayInputStream(OfdTestFiles.pagesOfd(1))), out)) {
            signer.setSignContainer(new SESV4Container(kp.getPrivate(), seal, cert)).exeSign();
        }
        return out.toByteArray();
    }

    /** 把名字以 name 结尾的 zip 条目的最后一个字节改掉 */
    static byte[] tamper(byte[] ofd, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies every entry in order into a new archive, changing only those whose name ends with
        // name.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(ofd)); ZipOutputStream zo = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                if (e.getName().endsWith(name)) {
                    // XOR with 1 flips the lowest bit; an empty matching entry would throw
                    // ArrayIndexOutOfBoundsException.
                    b[b.length - 1] ^= 1;
                }
                // A fresh entry with just the name lets ZipOutputStream compute sizes and CRC for
                // the rewritten bytes.
                zo.putNextEntry(new ZipEntry(e.getName()));
                zo.write(b);
            }
        }
        return out.toByteArray();
    }
}
