/*
 * Converts one shared two-page OFD to SVG, PDF and several image forms through OfdUtil. The tests
 * check page counts, sizes and file signatures, and that different Chinese texts produce different
 * images.
 */
package kd.imc.aws.ofd.util.ofd;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class OfdUtilConvertTest {

    private static final byte[] OFD = OfdTestFiles.pagesOfd(2);

    /**
     * Leading bytes of a PNG file.
     */
    private static final int[] PNG = {0x89, 'P', 'N', 'G'};

    @Test
    public void svgAndPdf() throws Exception {
        Element root = DocumentHelper.parseText(new String(OfdUtil.convertToSvg(OFD), StandardCharsets.UTF_8)).getRootElement();
        List<Element> pages = root.elements("svg");
        assertEquals(2, pages.size());
        assertEquals("210.0mm", pages.get(1).attributeValue("width"));
        // The second page starts one A4 height, 297 mm, below the first, so the pages are stacked
        // in one SVG.
        assertEquals("297.0mm", pages.get(1).attributeValue("y"));
        // Both PDF conversion paths must keep the two pages.
        for (byte[] pdf : new byte[][]{OfdUtil.convertToPdf(OFD), OfdUtil.convertToPdfNew(OFD)}) {
            try (PDDocument doc = PDDocument.load(pdf)) {
                assertEquals(2, doc.getNumberOfPages());
            }
        }
    }

    @Test
    public void images() throws Exception {
        // 一张图：两页自上而下拼接
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(magic(OfdUtil.convertToPng(OFD), PNG)));
        // Two A4 pages stacked: a width of 210 px would give a height of 594 px, checked within 2
        // px.
        assertEquals(png.getWidth() * 2 * 297 / 210, png.getHeight(), 2);
        // Scale 2 doubles the width, within 1 px.
        assertEquals(png.getWidth() * 2, ImageIO.read(new ByteArrayInputStream(OfdUtil.convertToHDPng(OFD, 2F))).getWidth(), 1);
        magic(OfdUtil.convertToImage(OFD, 2), 0xFF, 0xD8);
        // Image types 2 and 3 give JPEG, starting FF D8, and big-endian TIFF, starting MM.
        magic(OfdUtil.convertToImage(OFD, 3), 'M', 'M');

        List<Object> list = OfdUtil.convertToMulPngStr(OFD);
        assertEquals(2, list.size());
        magic(Base64.decodeBase64((String) list.get(0)), PNG);
        // 页索引从0开始
        assertEquals(list.get(1), OfdUtil.convertToImageByPageNo(OFD, 1F, 1, 1));
        assertNotEquals(list.get(0), list.get(1));
        // Index 2 is past the last of two pages, so the result is null.
        assertNull(OfdUtil.convertToImageByPageNo(OFD, 1F, 1, 2));
    }

    @Test
    public void chineseText() {
        // OFD只写“宋体”不内嵌字体；找不到字体时每个汉字都画成同一个方框，两段不同的汉字便得到相同的图片
        byte[] fp = OfdUtil.convertToPng(OfdTestFiles.ofd(null, null, new String[]{"20,20,发票"}));
        assertFalse(Arrays.equals(fp, OfdUtil.convertToPng(OfdTestFiles.ofd(null, null, new String[]{"20,20,税额"}))));
    }

    /**
     * Compares the leading bytes, masked to 0-255, with the expected signature and returns the
     * input for further reading.
     */
    private static byte[] magic(byte[] bytes, int... magic) {
        for (int i = 0; i < magic.length; i++) {
            assertEquals(magic[i], bytes[i] & 0xFF);
        }
        return bytes;
    }
}
