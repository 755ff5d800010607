/*
 * Turns image bytes into a Base64 string of PNG data. When the suffix is exactly "jb2", the bytes
 * are decoded as JBIG2 with the PDFBox reader and written out again as PNG, and any failure in
 * that path becomes a ConvertException. Any other suffix goes through OfdConvertUtil.imageToPng
 * instead. If that call throws IOException, the original bytes are encoded unchanged.
 */
package kd.imc.aws.ofd.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.aws.ofd.config.exception.ConvertException;
import kd.imc.aws.ofd.util.ofd.OfdConvertUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;
import org.apache.pdfbox.jbig2.io.DefaultInputStreamFactory;

/**
 * 将二维码等图片数据转换为PNG格式的Base64码
 */
public class ExportQrCode {
    private static Log LOGGER = LogFactory.getLog(ExportQrCode.class);

    private static final String SUFFIX_JB2 = "jb2";

    /**
     * 文件字节数据转换成图片Base64码
     * @param srcDataByte 源图片数据，PNG/JPG/JBIG2
     */
    public static String getImageBase64(byte[] srcDataByte, String fileSuffix) {
        //二维码是JBIG2格式，转换
        if(SUFFIX_JB2.equals(fileSuffix)) {
            // The streams are nested in try-with-resources, so each one is closed even when
            // decoding fails.
            try (final InputStream inputStream = new ByteArrayInputStream(srcDataByte)) {
                try (final ImageInputStream imageInputStream = new DefaultInputStreamFactory().getInputStream(inputStream)) {
                    // try with resources, close image input stream
                    try (final ByteArrayOutputStream out = new ByteArrayOutputStream();) {
                        // 构建reader
                        final ImageReader imageReader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
                        imageReader.setInput(imageInputStream);
                        // 图片转png
                        final BufferedImage bufferedImage = imageReader.read(0, imageReader.getDefaultReadParam());
                        ImageIO.write(bufferedImage, "PNG", out);
                        srcDataByte = out.toByteArray();
                    }
                }
            } catch (final Exception e) {
                // The cause is logged here because the ConvertException thrown next keeps only the
                // error type.
                LOGGER.error(OfdErrorType.CREATE_QR_CODE_ERROR.description, e);
                throw new ConvertException(OfdErrorType.CREATE_QR_CODE_ERROR);
            }
        } else {
            // A null suffix also lands in this branch. On IOException, srcDataByte stays as it was
            // passed in, so bytes that are not PNG may be encoded.
            try {
                //转PNG
                srcDataByte = OfdConvertUtil.imageToPng(srcDataByte);
            } catch (IOException e) {
                //不处理此异常
            }
        }
        // The result is Base64 of whichever bytes were produced above: the converted PNG, or the
        // input left unchanged.
        return Base64.encodeBase64String(srcDataByte);
    }

}
