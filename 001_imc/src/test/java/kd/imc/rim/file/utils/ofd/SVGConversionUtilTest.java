/*
 * Renders multi-page SVG, one nested svg element per page, to images and to a PDF with
 * SVGConversionUtil. It also checks that a page without a width raises KDException 3003.
 */
package kd.imc.rim.file.utils.ofd;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import kd.bos.exception.KDException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;

public class SVGConversionUtilTest {

    /**
     * A 20 by 10 mm page whose viewBox makes one unit one millimetre; the red square covers its
     * left half.
     */
    private static final String PAGE = "<svg width=\"20mm\" height=\"10mm\" viewBox=\"0 0 20 10\">"
            + "<rect width=\"10\" height=\"10\" fill=\"#f00\"/></svg>";

    private static String root(String children) {
        return "<svg xmlns=\"http://www.w3.org/2000/svg\">" + children + "</svg>";
    }

    @Test
    public void toImagesAndPdf() throws Exception {
        List<Object> images = SVGConversionUtil.convertSvgBytes2MulImage(root(PAGE + PAGE), 1F, false, 1);
        assertEquals(2, images.size());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) images.get(1)));
        // 20mm，96dpi，2倍
        assertEquals(151, image.getWidth());
        // x 10 lies in the red left half and x 140 in the white right half.
        assertEquals(0xFFFF0000, image.getRGB(10, 10));
        assertEquals(0xFFFFFFFF, image.getRGB(140, 10));
        try (PDDocument pdf = PDDocument.load(SVGConversionUtil.convertSvgStr2Pdf(root(PAGE + PAGE)))) {
            assertEquals(2, pdf.getNumberOfPages());
        }
    }

    @Test
    public void missingWidth() {
        try {
            SVGConversionUtil.convertSvgBytes2MulImage(root("<svg height=\"10mm\"/>"), 1F, true, 1);
            fail();
        } catch (KDException e) {
            assertEquals("3003", e.getErrorCode().getCode());
        }
    }
}
