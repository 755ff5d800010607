/*
 * Converts OFD bytes to SVG, images or PDF by first building one dom4j SVG document. A subclass of
 * ofdrw's SVGMaker draws each page into a Batik SVGGraphics2D, and the result is reparsed into a
 * child svg sized in millimetres. The children are stacked vertically under a root sized to the
 * widest page by the summed height. The public methods differ only in which pages they include and
 * how SVGConversionUtil renders the document. The static initializer maps font names to bundled
 * fonts before any drawing happens.
 */
package kd.imc.aws.ofd.util.ofd;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.aws.ofd.config.exception.ConvertException;
import kd.imc.aws.ofd.util.OfdErrorType;
import kd.imc.rim.file.utils.XmlUtil;
import kd.imc.rim.file.utils.ofd.SVGConversionUtil;
import kd.imc.rim.file.utils.ofd.SvgUtil;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.ofdrw.converter.FontLoader;
import org.ofdrw.converter.SVGMaker;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.reader.OFDReader;

/**
 * OFD转SVG、图片、PDF：ofdrw逐页生成SVG，合成一个根svg（每页一个子svg，宽高单位mm），
 * 再交给SVGConversionUtil转图片或PDF
 */
public class OfdConvertUtil {
    private static final Log LOGGER = LogFactory.getLog(OfdConvertUtil.class);

    private static final String SVG_NS = "http://www.w3.org/2000/svg";

    /**
     * ofdrw绘制时每毫米的像素数，只影响SVG内部坐标（子svg的viewBox）
     */
    private static final double PPM = 10D;

    static {
        // OFD只写字体名（宋体、楷体）而不内嵌字体时，ofdrw按名字找系统字体：把这些名字映射到随包的字体（先写到临时目录）
        String[][] fonts = {{"simsun.ttc", "宋体", "SimSun"}, {"simkai.ttf", "楷体", "KaiTi"}, {"cour.ttf", "Courier New"}};
        try {
            Path dir = Files.createTempDirectory("ofd-fonts");
            // The directory is registered for deletion before its files. deleteOnExit works in
            // reverse registration order, so the files go first and the directory is empty when it
            // is removed.
            dir.toFile().deleteOnExit();
            for (String[] font : fonts) {
                Path file = dir.resolve(font[0]);
                try (InputStream in = OfdConvertUtil.class.getResourceAsStream("/fonts/" + font[0])) {
                    Files.copy(in, file);
                }
                file.toFile().deleteOnExit();
                // Index 0 is the file name, and every later entry in the row is a font name mapped
                // to that file; for example, both 宋体 and SimSun resolve to simsun.ttc.
                for (int i = 1; i < font.length; i++) {
                    FontLoader.getInstance().addSystemFontMapping(font[i], file.toString());
                }
            }
        } catch (IOException e) {
            // An IOException stops the loop, so fonts after the failing one are not mapped, but
            // the class still loads.
            LOGGER.error("字体加载失败", e);
        }
    }

    /**
     * 图片（PNG/JPG等）转PNG，非图片数据抛IOException
     */
    public static byte[] imageToPng(byte[] imageBytes) throws IOException {
        // ImageIO.read returns null when no installed reader recognises the data; that case is
        // turned into an IOException here.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
        if (image == null) {
            throw new IOException("非图片数据");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * ofd转svg：根svg下每页一个子svg，各页自上而下排列
     */
    public static byte[] convertToSvg(byte[] ofdBytes) {
        return XmlUtil.toByteArray(toSvgDocument(ofdBytes, -1));
    }

    /**
     * ofd转一张图片：整个文档（多页自上而下拼接）
     * @param imageType 1 png，2 jpeg，3 tiff
     */
    public static byte[] convertToImage(byte[] ofdBytes, float zoomScale, int imageType) {
        Document document = toSvgDocument(ofdBytes, -1);
        Element root = document.getRootElement();
        // Root width and height are in millimetres, and zoom scales them before SvgUtil converts
        // them; for example, 210.0mm at zoom 2 becomes 420 mm.
        float width = SvgUtil.getPxByMM(mm(root, "width") * zoomScale);
        float height = SvgUtil.getPxByMM(mm(root, "height") * zoomScale);
        return SVGConversionUtil.convertSvgBytes2Image(XmlUtil.toByteArray(document), width, height, imageType);
    }

    /**
     * ofd转多张图片，每页一张
     * @param strFlag true 返回base64字符串，false 返回字节数组
     * @param pageNo 页索引，从0开始；-1为全部页；超出页数时返回空列表
     */
    public static List<Object> convertToMultImage(byte[] ofdBytes, float zoomScale, boolean strFlag, int imageType,
                                                  int pageNo) {
        // The document is serialized and read back as UTF-8 text for SVGConversionUtil. A
        // non-negative pageNo keeps only that page.
        String svgStr = new String(XmlUtil.toByteArray(toSvgDocument(ofdBytes, pageNo)), StandardCharsets.UTF_8);
        return SVGConversionUtil.convertSvgBytes2MulImage(svgStr, zoomScale, strFlag, imageType);
    }

    /**
     * ofd转pdf，每页一页
     */
    public static byte[] convertToPdfNew(byte[] ofdBytes) {
        // Always includes all pages, unlike convertToMultImage.
        String svgStr = new String(convertToSvg(ofdBytes), StandardCharsets.UTF_8);
        return SVGConversionUtil.convertSvgStr2Pdf(svgStr);
    }

    /**
     * 生成合成的svg文档，pageNo为-1时取全部页，否则只取该页（从0开始）
     */
    private static Document toSvgDocument(byte[] ofdBytes, int pageNo) {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("svg", SVG_NS);
        root.addNamespace("xlink", "http://www.w3.org/1999/xlink");
        // Every exception from opening the file or drawing pages is logged and rethrown as
        // ConvertException with LOAD_ERROR, so callers see one error type.
        try (OFDReader reader = new OFDReader(new ByteArrayInputStream(ofdBytes))) {
            new PageSvgMaker(reader).addPages(root, pageNo);
        } catch (Exception e) {
            LOGGER.error(OfdErrorType.LOAD_ERROR.description, e);
            throw new ConvertException(OfdErrorType.LOAD_ERROR);
        }
        return document;
    }

    private static float mm(Element element, String name) {
        // Expects values such as 210.0mm as written by addPages; the mm suffix is removed and the
        // rest parsed, giving 210.0.
        return Float.parseFloat(element.attributeValue(name).replace("mm", ""));
    }

    /**
     * 同SVGMaker.makePage逐页绘制，但使用SrcOverGraphics；子svg宽高为mm，ofdrw的像素坐标放入viewBox
     */
    private static class PageSvgMaker extends SVGMaker {

        PageSvgMaker(OFDReader reader) {
            // addPages relies on the inherited pages and ppm fields that this constructor sets up.
            super(reader, PPM);
        }

        /**
         * 逐页生成子svg加入root，各页自上而下排列（y），root宽高取最宽页宽和总高
         */
        void addPages(Element root, int pageNo) throws Exception {
            double rootWidth = 0;
            double rootHeight = 0;
            // Pages are indexed from 0. A pageNo of -1 keeps all pages, while a pageNo past the
            // last page keeps none and leaves the root at 0.0mm by 0.0mm.
            for (int i = 0; i < pages.size(); i++) {
                if (pageNo >= 0 && pageNo != i) {
                    continue;
                }
                ST_Box box = pages.get(i).getSize();
                // Canvas size in drawing units, rounded to whole units: a 210×297 mm page at ppm
                // 10 gives 2100×2970.
                int width = (int) Math.round(ppm * box.getWidth());
                int height = (int) Math.round(ppm * box.getHeight());
                // Each page gets a fresh Batik document, so its elements stay separate until they
                // are merged.
                SVGGraphics2D graphics = new SrcOverGraphics(
                        GenericDOMImplementation.getDOMImplementation().createDocument(SVG_NS, "svg", null));
                graphics.setSVGCanvasSize(new Dimension(width, height));
                writePage(graphics, pages.get(i), null);
                StringWriter writer = new StringWriter();
                // Passing false writes styles as presentation attributes rather than CSS style
                // properties.
                graphics.stream(writer, false);
                // Reparsing turns Batik's W3C DOM output into a dom4j element that can join the
                // root document.
                Element page = XmlUtil.loadXML(writer.toString()).getRootElement();
                // viewBox keeps the drawing units while width and height give millimetres, so
                // 2100×2970 units display as 210.0mm×297.0mm.
                page.addAttribute("viewBox", "0 0 " + width + " " + height);
                page.addAttribute("width", box.getWidth() + "mm");
                page.addAttribute("height", box.getHeight() + "mm");
                // The y offset is the summed height of earlier kept pages; the second A4 page gets
                // y=297.0mm, and the root ends up 594.0mm high.
                page.addAttribute("y", rootHeight + "mm");
                // detach takes the element out of its parsed document, because dom4j rejects
                // adding a node that still has a parent.
                root.add(page.detach());
                rootWidth = Math.max(rootWidth, box.getWidth());
                rootHeight += box.getHeight();
            }
            root.addAttribute("width", rootWidth + "mm");
            root.addAttribute("height", rootHeight + "mm");
        }
    }

    /**
     * ofdrw以AlphaComposite.SRC_ATOP绘制图片和签章，Batik的SVGGraphics2D对该规则不生成定义而在输出时失败，
     * 故改为SRC_OVER（透明度不变）
     */
    private static class SrcOverGraphics extends SVGGraphics2D {

        SrcOverGraphics(org.w3c.dom.Document document) {
            super(document);
        }

        SrcOverGraphics(SVGGraphics2D graphics) {
            super(graphics);
        }

        @Override
        public Graphics create() {
            // Copies made through create keep this subclass, so nested drawing contexts also get
            // the composite replacement.
            return new SrcOverGraphics(this);
        }

        @Override
        public void setComposite(Composite composite) {
            // Only SRC_ATOP AlphaComposites are replaced, and alpha carries over: SRC_ATOP at 0.5
            // becomes SRC_OVER at 0.5. Every other composite passes through unchanged.
            if (composite instanceof AlphaComposite && ((AlphaComposite) composite).getRule() == AlphaComposite.SRC_ATOP) {
                composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ((AlphaComposite) composite).getAlpha());
            }
            super.setComposite(composite);
        }
    }
}
