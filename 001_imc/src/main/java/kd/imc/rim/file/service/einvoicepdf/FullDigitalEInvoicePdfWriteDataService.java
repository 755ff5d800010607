/*
 * Draws the fixed table frame and printed labels of one invoice page, and writes template text
 * onto a PdfContentByte. drawTable works in millimetres measured up from the page bottom. It moves
 * a cursor y downward from the detail area through the optional subtotal, special-business and
 * total rows, and converts each coordinate with EInvoicePdfUtils.getPxByMm. The two write methods
 * take template coordinates that are already in points. Each text call opens and closes its own
 * text block, so the calls can come in any order, but the stroke colour and line width that
 * drawTable sets stay on the content byte afterwards.
 */
package kd.imc.rim.file.service.einvoicepdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;
import java.io.IOException;

import kd.imc.rim.file.constant.FullDigitalEInvoiceConstant;
import kd.imc.rim.file.service.einvoicepdf.enums.SpecialTypeEnum;
import kd.imc.rim.file.utils.EInvoicePdfUtils;
import kd.imc.rim.file.utils.StrUtil;

/**
 * 全电发票PDF：画表格，写文字
 */
public class FullDigitalEInvoicePdfWriteDataService {

    // 表格的X、Y(mm，Y距页面底边)，以140mm高、8行明细的最后一页为准；与模板full-digital-invoice-pdf.xml一致
    private static final float LEFT = 8f;
    /**
     * RIGHT - LEFT = 194mm is the frame width used by the final rectangle.
     */
    private static final float RIGHT = 202f;
    private static final float MIDDLE = 105f;
    // 购买方、销售方、备注的标签列宽
    private static final float LABEL_WIDTH = 6f;
    /**
     * TOP is the frame's upper edge and BASIC_BOTTOM the line under the buyer/seller block; both
     * shift by diffYMM, so with diffYMM = 0 the block spans 110mm down to 88mm.
     */
    private static final float TOP = 110f;
    private static final float BASIC_BOTTOM = 88f;
    /**
     * End of the detail area on the reference page; tableContentHeight extends it downward, and
     * the lower rows start from there.
     */
    private static final float ROWS_BOTTOM = 46f;
    // 小计、合计行高
    private static final float MONEY_HEIGHT = 5f;
    private static final float TOTAL_HEIGHT = 7f;
    private static final float REMARK_HEIGHT = 15f;

    /**
     * 画表格线及下部的固定文字（小计、合计、价税合计、备注）。上部随diffYMM上移，明细区随tableContentHeight
     * 向下延伸；最后一页的特殊事项区（specialHeight加5mm，已含在diffYMM中）在明细区（多页时及其小计行）与合计之间。
     * 多页时每页有小计行，只有最后一页有价税合计和备注。
     */
    public void drawTable(PdfContentByte under, SpecialTypeEnum specialType, float diffYMM, float tableContentHeight,
                          float specialHeight, boolean lastFlag, boolean multiPage) throws DocumentException, IOException {
        // The font is created on every call and is used only for the labels drawn below.
        BaseFont font = BaseFont.createFont(FullDigitalEInvoiceConstant.FONT_RES_SONG, BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED);
        under.setColorStroke(FullDigitalEInvoiceConstant.TEMPLATE_COLOR);
        under.setLineWidth(0.8f);

        // Example: diffYMM = 5 raises the frame top to 115mm and the block line to 93mm.
        float top = TOP + diffYMM;
        float basicBottom = BASIC_BOTTOM + diffYMM;
        line(under, LEFT, basicBottom, RIGHT, basicBottom);
        line(under, LEFT + LABEL_WIDTH, top, LEFT + LABEL_WIDTH, basicBottom);
        line(under, MIDDLE, top, MIDDLE, basicBottom);
        line(under, MIDDLE + LABEL_WIDTH, top, MIDDLE + LABEL_WIDTH, basicBottom);

        // Cursor for the lower rows; it only decreases. Trace for one page with diffYMM = 0,
        // tableContentHeight = 0, no special rows and lastFlag true: y starts at 46, the total row
        // takes it to 41, the amount row to 34 and the remark to 19, so the frame is 110 - 19 =
        // 91mm tall.
        float y = ROWS_BOTTOM + diffYMM - tableContentHeight;
        if (multiPage) {
            label(under, font, "小    计", 29f, y - 3.4f);
            y -= MONEY_HEIGHT;
        }
        // The special-business band gets a full-width line at its top and takes specialHeight plus
        // 5mm, e.g. specialHeight 10 moves y down 15mm.
        if (specialHeight > 0) {
            line(under, LEFT, y, RIGHT, y);
            y -= specialHeight + 5f;
        }
        label(under, font, "合    计", 29f, y - 3.4f);
        y -= MONEY_HEIGHT;
        // Non-last pages stop after the total row, so their frame closes just below it.
        if (lastFlag) {
            line(under, LEFT, y, RIGHT, y);
            // x = 40mm separates the amount-in-words label from its value; 24mm and 147mm are the
            // centres of the two labels.
            line(under, 40f, y, 40f, y - TOTAL_HEIGHT);
            label(under, font, "价税合计（大写）", 24f, y - 4.7f);
            label(under, font, "（小写）", 147f, y - 4.7f);
            y -= TOTAL_HEIGHT;
            line(under, LEFT, y, RIGHT, y);
            line(under, LEFT + LABEL_WIDTH, y, LEFT + LABEL_WIDTH, y - REMARK_HEIGHT);
            label(under, font, "备", LEFT + LABEL_WIDTH / 2, y - 6f);
            label(under, font, "注", LEFT + LABEL_WIDTH / 2, y - 11f);
            y -= REMARK_HEIGHT;
        }
        // The outer frame is drawn last because its bottom edge is the final y, which is known
        // only after all rows are laid out; the height is top - y in mm, converted to points.
        under.rectangle(EInvoicePdfUtils.getPxByMm(LEFT), EInvoicePdfUtils.getPxByMm(y),
                EInvoicePdfUtils.getPxByMm(RIGHT - LEFT), EInvoicePdfUtils.getPxByMm(top - y));
        under.stroke();
    }

    /**
     * 以space(pt)为字间距，左对齐写在textLocation的x、y（加diffX、diffY）处。
     */
    public void writePdfDataWithSpace(String msg, PdfContentByte under, BaseFont font, float fontSize, String textLocation,
                                      Integer[] colorArr, float diffX, float diffY, float space) {
        // Text that StrUtil.isEmpty rejects draws nothing and leaves the content byte untouched.
        if (StrUtil.isEmpty(msg)) {
            return;
        }
        // textLocation must hold at least "x,y" in points; any third value is ignored here, so
        // this method always aligns left.
        String[] location = textLocation.split(",");
        under.beginText();
        under.setFontAndSize(font, fontSize);
        under.setColorFill(new Color(colorArr[0], colorArr[1], colorArr[2]));
        under.setCharacterSpacing(space);
        under.setTextMatrix(Float.parseFloat(location[0]) + diffX, Float.parseFloat(location[1]) + diffY);
        under.showText(msg);
        // Spacing is reset to 0 before the text block ends, so later showText calls on the same
        // content byte are not spread out.
        under.setCharacterSpacing(0f);
        under.endText();
    }

    /**
     * 写文字，y为基线。fontAlign：0左对齐于x，1在x..x2间居中，2右对齐于x2（没有x2时以x为准）。
     * ctmArr为"a,b,c,d"文字变换矩阵，可为null。
     */
    public void writePdfData(String msg, PdfContentByte under, BaseFont font, float fontSize, String textLocation,
                             Integer[] colorArr, String[] ctmArr, float diffX, float diffY, int fontAlign) {
        if (StrUtil.isEmpty(msg)) {
            return;
        }
        String[] location = textLocation.split(",");
        float x = Float.parseFloat(location[0]) + diffX;
        float y = Float.parseFloat(location[1]) + diffY;
        // Without a third value x2 equals x, so centring puts the middle of the text on x and
        // right alignment ends it at x.
        float x2 = location.length > 2 ? Float.parseFloat(location[2]) + diffX : x;
        // Only the first matrix value, the horizontal scale, scales the measured width, e.g. 40pt
        // of text with a = 0.8 counts as 32pt.
        float width = font.getWidthPoint(msg, fontSize) * (ctmArr == null ? 1f : Float.parseFloat(ctmArr[0]));
        // Example: x = 100, x2 = 200 and width 40 give startX 130 for fontAlign 1 and 160 for
        // fontAlign 2; any other fontAlign keeps 100.
        float startX = fontAlign == 1 ? (x + x2 - width) / 2 : fontAlign == 2 ? x2 - width : x;

        under.beginText();
        under.setFontAndSize(font, fontSize);
        under.setColorFill(new Color(colorArr[0], colorArr[1], colorArr[2]));
        if (ctmArr == null) {
            under.setTextMatrix(startX, y);
        } else {
            // The four matrix values are used as given, with the aligned startX and y as the
            // translation.
            under.setTextMatrix(Float.parseFloat(ctmArr[0]), Float.parseFloat(ctmArr[1]), Float.parseFloat(ctmArr[2]),
                    Float.parseFloat(ctmArr[3]), startX, y);
        }
        under.showText(msg);
        under.endText();
    }

    /**
     * Coordinates are in mm; each segment is stroked at once with the current stroke colour and
     * width.
     */
    private void line(PdfContentByte under, float x1Mm, float y1Mm, float x2Mm, float y2Mm) {
        under.moveTo(EInvoicePdfUtils.getPxByMm(x1Mm), EInvoicePdfUtils.getPxByMm(y1Mm));
        under.lineTo(EInvoicePdfUtils.getPxByMm(x2Mm), EInvoicePdfUtils.getPxByMm(y2Mm));
        under.stroke();
    }

    /**
     * 以xMm为中心、yMm为基线写9pt模板色文字
     */
    private void label(PdfContentByte under, BaseFont font, String text, float xMm, float yMm) {
        under.beginText();
        under.setFontAndSize(font, FullDigitalEInvoiceConstant.TEMPLATE_FONT_SIZE);
        under.setColorFill(FullDigitalEInvoiceConstant.TEMPLATE_COLOR);
        // showTextAligned does the centring, so the label width need not be measured here.
        under.showTextAligned(PdfContentByte.ALIGN_CENTER, text, EInvoicePdfUtils.getPxByMm(xMm), EInvoicePdfUtils.getPxByMm(yMm), 0);
        under.endText();
    }
}
