/*
 * Checks ExportQrCode.getImageBase64 on three inputs. JPEG bytes come back as Base64 of a PNG, and
 * bytes no image reader accepts come back Base64-encoded unchanged. Target type jb2 raises
 * ConvertException with code 3001.
 */
package kd.imc.aws.ofd.util;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import kd.imc.aws.ofd.config.exception.ConvertException;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class ExportQrCodeTest {

    @Test
    public void imageBase64() throws Exception {
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        byte[] png = Base64.decodeBase64(ExportQrCode.getImageBase64(jpg.toByteArray(), "jpg"));
        // Bytes 1 to 3 of any PNG file spell PNG.
        assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
        // 非图片数据原样编码
        assertEquals("AQID", ExportQrCode.getImageBase64(new byte[]{1, 2, 3}, "png"));
        try {
            ExportQrCode.getImageBase64(jpg.toByteArray(), "jb2");
            fail();
        } catch (ConvertException e) {
            assertEquals("3001", e.getErrorType().errcode);
        }
    }
}
