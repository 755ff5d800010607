/*
 * Converts an SVG document whose root holds several child svg pages into raster images or into one
 * merged PDF. svgSplit turns the direct svg children of the root into standalone XML strings, and
 * both multi-page paths start from that split. For images, convert2Image picks a Batik JPEG, TIFF
 * or PNG transcoder by type and renders at twice the given size on a white background. For PDFs,
 * convert2Pdf renders each page with FOP's PDF transcoder, and convertSvgStr2Pdf joins the results
 * with PdfCopy. Failures are logged and rethrown as KDException with the OFD conversion error
 * codes.
 */
package kd.imc.rim.file.utils.ofd;

import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.aws.ofd.util.OfdErrorType;
import kd.imc.rim.file.utils.Base64Util;
import kd.imc.rim.file.utils.XmlUtil;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.transcoder.image.TIFFTranscoder;
import org.apache.fop.svg.PDFTranscoder;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SVGConversionUtil {
    /**
     * Shared by every method here to log a conversion failure before it is rethrown as a
     * KDException.
     */
    private static final Log LOGGER = LogFactory.getLog(SVGConversionUtil.class);

    /**
     * 说明:拆分根节点下的各个svg元素，返回各自的xml字符串
     */
    public static List<String> svgSplit(String svgStr) throws Exception {
        List<String> strList = new ArrayList<>(8);
        Document svgDocument = XmlUtil.loadXML(svgStr);
        Element rootElement = svgDocument.getRootElement();
        // Only direct children named svg are returned, so deeper svg elements are skipped, and a
        // root with no svg children gives an empty list.
        List<Element> elementList = rootElement.elements("svg");
        for (int i = 0; i < elementList.size(); i++) {
            Element elementI = elementList.get(i);
            // Adds the SVG and XLink namespace declarations and version 1.1, so each fragment can
            // be parsed as a document on its own once serialized.
            elementI.addAttribute("xmlns", "http://www.w3.org/2000/svg");
            elementI.addAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
            elementI.addAttribute("version", "1.1");
            // asXML serializes the element with all of its descendants, giving one string per page
            // in document order.
            strList.add(elementI.asXML());
        }
        return strList;
    }


    /**
     * 说明:SVG 转多张图片，按strFlag返回base64字符串或字节数组
     */
    public static List<Object> convertSvgBytes2MulImage(String svgStr, float zoomScale, boolean strFlag,
                                                        int imageType) {
        try {
            // This list is untyped because it holds Base64 strings when strFlag is true and byte
            // arrays otherwise, one entry per page in page order.
            List imageList = new ArrayList();
            List<String> svgList = svgSplit(svgStr);
            for (int i = 0; i < svgList.size(); i++) {
                String svgElementStr = svgList.get(i);
                Document document = DocumentHelper.parseText(svgElementStr);
                // The width and height attributes are required and must be plain millimetre
                // numbers. For example, "210mm" becomes 210 and, with zoomScale 1.5, 315 is passed
                // to SvgUtil.getPxByMM. A missing attribute or a non-numeric value ends in the
                // outer catch.
                String widthStr = document.getRootElement().attributeValue("width").replace("mm", "");
                String heightStr = document.getRootElement().attributeValue("height").replace("mm", "");
                float width = SvgUtil.getPxByMM(Float.parseFloat(widthStr) * zoomScale);
                float height = SvgUtil.getPxByMM(Float.parseFloat(heightStr) * zoomScale);
                byte[] svgIBytes = XmlUtil.toByteArray(document);
                // Each page gets its own in-memory streams, which are closed after that page is
                // converted.
                try (InputStream in = new ByteArrayInputStream(svgIBytes);
                     ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    byte[] imageBytes = convert2Image(in, byteArrayOutputStream, width, height, imageType);
                    if (strFlag) {
                        imageList.add(Base64Util.base64encoder(imageBytes));
                    } else {
                        imageList.add(imageBytes);
                    }
                } catch (Exception e) {
                    LOGGER.error(OfdErrorType.CONVERT_PNG_ERROR.description, e);
                    throw new KDException(
                            new ErrorCode(OfdErrorType.CONVERT_PNG_ERROR.errcode,
                                    OfdErrorType.CONVERT_PNG_ERROR.description));
                }
            }
            return imageList;
        } catch (Exception e) {
            LOGGER.error(OfdErrorType.CONVERT_PNG_ERROR.description, e);
            throw new KDException(
                    new ErrorCode(OfdErrorType.CONVERT_PNG_ERROR.errcode,
                            OfdErrorType.CONVERT_PNG_ERROR.description));
        }
    }

    /**
     * 根据传入的type设置对应的Transcoder
     */
    private static Transcoder getTranscoderByType(int imageType) {
        Transcoder transcoder;
        // Type 2 selects JPEG and type 3 selects TIFF. Any other value, including 0 or 1, falls
        // back to PNG.
        switch (imageType) {
            case 2:
                transcoder = new JPEGTranscoder();
                break;
            case 3:
                transcoder = new TIFFTranscoder();
                break;
            default:
                transcoder = new PNGTranscoder();
                break;
        }
        return transcoder;
    }

    /**
     * 说明:SVG 转 png/jpg/tiff 返回流
     */
    public static byte[] convertSvgBytes2Image(byte[] svgBytes, float width, float height, int imageType) {
        // Single-page entry point for SVG bytes that are already standalone, with the size given
        // directly in pixels.
        try (InputStream in = new ByteArrayInputStream(svgBytes);
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            return convert2Image(in, byteArrayOutputStream, width, height, imageType);
        } catch (Exception e) {
            LOGGER.error(OfdErrorType.CONVERT_PNG_ERROR.description, e);
            throw new KDException(new ErrorCode(OfdErrorType.CONVERT_PNG_ERROR.errcode,
                    OfdErrorType.CONVERT_PNG_ERROR.description));
        }
    }

    /**
     * 转图片
     */
    public static byte[] convert2Image(InputStream in, ByteArrayOutputStream out, float width, float height,
                                       int imageType) throws TranscoderException {
        Transcoder transcoder = getTranscoderByType(imageType);
        TranscoderInput input = new TranscoderInput(in);
        TranscoderOutput output = new TranscoderOutput(out);
        // 宽高乘积不能超过Integer.MAX_VALUE
        float size = width * height;
        // The check uses the width and height as passed, before they are doubled below. For
        // example, 50000 × 50000 = 2.5e9 exceeds 2147483647 and is rejected before any rendering
        // starts.
        if (size > Integer.MAX_VALUE) {
            throw new KDException(new ErrorCode(OfdErrorType.CONVERT_PNG_TOO_LARGE.errcode,
                    OfdErrorType.CONVERT_PNG_TOO_LARGE.description));
        }
        // The JPEG, TIFF and PNG transcoders all honour these width and height keys. The output is
        // twice the requested size, so 800 × 600 becomes 1600 × 1200.
        transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, width * 2);
        transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, height * 2);
        // Fills transparent areas with white, so every output format gets the same page
        // background.
        transcoder.addTranscodingHint(PNGTranscoder.KEY_BACKGROUND_COLOR, Color.WHITE);
        // Stops the transcoder from loading resources that the SVG refers to outside its own
        // content.
        transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, Boolean.FALSE);
        try {
            transcoder.transcode(input, output);
        } catch (OutOfMemoryError e) {
            LOGGER.error(OfdErrorType.CONVERT_PNG_ERROR.toString(), e);
            throw new KDException(new ErrorCode(OfdErrorType.CONVERT_PNG_TOO_LARGE.errcode,
                    OfdErrorType.CONVERT_PNG_TOO_LARGE.description));
        }
        // Returns everything written to out, so the caller must pass an empty stream. The wrappers
        // here always create a fresh one.
        return out.toByteArray();
    }


    /**
     * 说明: svg 转 pdf
     */
    public static byte[] convertSvgStr2Pdf(String svgStr) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            List<String> svgList = svgSplit(svgStr);
            // 创建PDF文档
            com.lowagie.text.Document doc = new com.lowagie.text.Document();
            // 设置PDF输出流
            PdfCopy pdfCopy = new PdfCopy(doc, bos);
            // Must be set before doc.open; it makes the merged output use compressed
            // cross-reference and object streams.
            pdfCopy.setFullCompression();
            // 打开文档
            doc.open();
            // Each page is rendered to a PDF of its own and then read back, because PdfCopy can
            // only import pages from an existing PDF.
            for (int i = 0; i < svgList.size(); i++) {
                String svgElementStr = svgList.get(i);
                Document document = DocumentHelper.parseText(svgElementStr);
                byte[] svgIBytes = XmlUtil.toByteArray(document);
                byte[] pdfIBytes = convertSvgBytes2Pdf(svgIBytes);
                // 加载整个pdf文档
                PdfReader reader = new PdfReader(pdfIBytes);
                // Only the first page of each per-page PDF is imported, and one SVG page is
                // expected to give one PDF page.
                PdfImportedPage impPage = pdfCopy.getImportedPage(reader, 1);
                pdfCopy.addPage(impPage);
            }
            // Closing the document writes the PDF trailer into bos, so toByteArray is read only
            // after this call.
            doc.close();
            return bos.toByteArray();
        } catch (Exception e) {
            LOGGER.error(OfdErrorType.CONVERT_PNG_ERROR.toString(), e);
            throw new KDException(new ErrorCode(OfdErrorType.CONVERT_PNG_ERROR.errcode,
                    OfdErrorType.CONVERT_PNG_ERROR.description));
        }
    }

    /**
     * SVG转pdf
     */
    public static byte[] convertSvgBytes2Pdf(byte[] svgBytes) {
        try (InputStream in = new ByteArrayInputStream(svgBytes);
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            return convert2Pdf(in, byteArrayOutputStream);
        } catch (Exception e) {
            LOGGER.error(OfdErrorType.CONVERT_PNG_ERROR.toString(), e);
            throw new KDException(new ErrorCode(OfdErrorType.CONVERT_PNG_ERROR.errcode,
                    OfdErrorType.CONVERT_PNG_ERROR.description));
        }
    }

    /**
     * 转pdf
     */
    public static byte[] convert2Pdf(InputStream in, ByteArrayOutputStream out) throws TranscoderException {
        // A new transcoder is made for each call, and no size hints are set, so the page size
        // comes from the SVG's own width and height.
        Transcoder transcoder = new PDFTranscoder();
        transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, Boolean.FALSE);
        TranscoderInput input = new TranscoderInput(in);
        TranscoderOutput output = new TranscoderOutput(out);
        transcoder.transcode(input, output);
        return out.toByteArray();
    }
}
