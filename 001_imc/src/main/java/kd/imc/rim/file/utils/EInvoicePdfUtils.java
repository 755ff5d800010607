/*
 * Static helpers for the PDF layout: millimetre-to-point conversion, a blank page of a given size,
 * font choice by template name, the area code in a tax number, and text cleanup, line splitting
 * and money formatting. They keep no state.
 */
package kd.imc.rim.file.utils;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.imc.rim.file.constant.FullDigitalEInvoiceConstant;

/**
 * 全电发票PDF的排版工具
 */
public class EInvoicePdfUtils {

    /**
     * 毫米转PDF的磅(pt)：1英寸 = 25.4mm = 72pt
     */
    public static float getPxByMm(float mm) {
        // Example: 210mm gives 210 × 72 / 25.4 ≈ 595.28pt.
        return mm * 72f / 25.4f;
    }

    /**
     * 生成一页指定大小(mm)的空白PDF
     */
    public static byte[] generateBlankPdf(float widthMm, float heightMm) throws DocumentException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Document doc = new Document(new Rectangle(getPxByMm(widthMm), getPxByMm(heightMm)));
        PdfWriter writer = PdfWriter.getInstance(doc, bos);
        doc.open();
        // Marks the page as used, so closing the document writes the single empty page.
        writer.setPageEmpty(false);
        doc.close();
        return bos.toByteArray();
    }

    /**
     * fonts依次为宋体、courier、楷体；"courier"、"kai"以外的字体名都用宋体
     */
    public static BaseFont getFont(String fontName, BaseFont[] fonts) {
        // Names are compared by calling equals on the constant, so a null name falls through to
        // fonts[0].
        if (FullDigitalEInvoiceConstant.FONT_NAME_COUR.equals(fontName)) {
            return fonts[1];
        }
        if (FullDigitalEInvoiceConstant.FONT_NAME_KAI.equals(fontName)) {
            return fonts[2];
        }
        return fonts[0];
    }

    /**
     * 省级行政区划代码（两位），取自税号中的登记管理机关行政区划码：18位统一社会信用代码的第3、4位，
     * 其他税号（15位、身份证号等）的前两位。
     */
    public static String getAreaCodeByNsrsbh(String taxNo) {
        return taxNo.length() == 18 ? taxNo.substring(2, 4) : taxNo.substring(0, 2);
    }

    /**
     * 去掉换行
     */
    public static String replaceBreakLine(String s) {
        // Each \r and each \n is removed, so "a\r\nb" becomes "ab".
        return s == null ? null : s.replaceAll("[\\r\\n]", "");
    }

    /**
     * 按中文长度拆成多行，每行不超过maxLength。flag为true时ASCII字符按半个汉字计，否则每个字符按一个汉字计。
     * null或空串得到空列表。
     */
    public static List<String> subStringByChineseLength(String s, int maxLength, boolean flag) {
        List<String> lines = new ArrayList<>();
        if (s == null) {
            return lines;
        }
        StringBuilder line = new StringBuilder();
        float length = 0;
        for (char c : s.toCharArray()) {
            // Only chars below 128 count as half; full-width letters and digits count as a whole.
            float charLength = flag && c < 128 ? 0.5f : 1f;
            // A line breaks before any char that would overflow it; e.g. "ab中文" with maxLength 1
            // and flag true gives "ab", "中", "文", since a and b fill exactly 1.
            if (length + charLength > maxLength) {
                lines.add(line.toString());
                line.setLength(0);
                length = 0;
            }
            line.append(c);
            length += charLength;
        }
        // The last partial line is kept; an empty input adds nothing.
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * "¥"加两位小数的金额
     */
    public static String getPriceWithSymbol(BigDecimal amount) {
        // Uses HALF_UP, e.g. 12.345 gives ¥12.35; toPlainString keeps the value out of exponent
        // notation.
        return "¥" + amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
