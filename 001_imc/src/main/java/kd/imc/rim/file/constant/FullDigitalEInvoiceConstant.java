/*
 * Holds layout, font and template constants for producing full digital e-invoice files in PDF or
 * OFD form, chosen by the file type strings at the end.
 */
package kd.imc.rim.file.constant;

import java.awt.Color;
import java.math.BigDecimal;

public class FullDigitalEInvoiceConstant {
    /**
     * Dark red, RGB 128, 0, 0, paired with the template font size 9 below.
     */
    public static final Color TEMPLATE_COLOR = new Color(128, 0, 0);
    public static final float TEMPLATE_FONT_SIZE = 9f;
    public static final String FONT_NAME_COUR = "courier";

    public static final String FONT_NAME_KAI = "kai";

    /**
     * The ",0" suffix picks the first face inside the simsun.ttc font collection.
     */
    public static final String  FONT_RES_SONG= "fonts/simsun.ttc,0";

    public static final String FONT_RES_KAI = "fonts/simkai.ttf";

    public static final String FONT_RES_COUR = "fonts/cour.ttf";

    public static final String PDF_TEMPLATE_XML_PATH = "template/full-digital-invoice-pdf.xml";

    public static final String OFD_TEMPLATE_XML_PATH = "template/full-digital-invoice-ofd.xml";

    //210
    public static final float DEFAULT_WIDTH = 210f;

    //140
    public static final float DEFAULT_HEIGHT = 140f;

    /**
     * Decimal copies of DEFAULT_WIDTH and DEFAULT_HEIGHT; keep each pair equal when changing one
     * of them.
     */
    public static final BigDecimal DEFAULT_WIDTH_DECIMAL = new BigDecimal("210");

    public static final BigDecimal DEFAULT_HEIGHT_DECIMAL = new BigDecimal("140");

    public static final int PAGE_SIZE = 47;

    public static final float LINE_SPACING = 4.5f;

    public static final BigDecimal LINE_SPACING_BIG = new BigDecimal("4.5");

    public static final BigDecimal SUB_MONEY_SPACING_BIG = new BigDecimal("5");



    public static final BigDecimal AMOUNT_REMARK_SPACING_BIG = new BigDecimal("28");

    public static final BigDecimal DEFAULT_LINE_NUM = new BigDecimal("8");

    /**
     * Evaluates to 4.5 × 8 = 36.0, the detail height for eight lines at the default line spacing.
     */
    public static final BigDecimal DEFAULT_DETAIL_HEIGHT = LINE_SPACING_BIG.multiply(DEFAULT_LINE_NUM);

    public static final String COMMON = "common";

    public static final String CARGO_TRANSPORT = "cargo_transport";

    /**
     * Comma-separated field names for the cargo transport key above; the passenger list below
     * plays the same role for its own key.
     */
    public static final String CARGO_TRANSPORT_FIELD = "transportType,licensePlate,startPlace,endPlace,transportGoods" ;

    public static final String PASSENGER_TRANSPORT = "passenger_transport";

    public static final String PASSENGER_TRANSPORT_FIELD = "traveler,cardNo,travelDate,startPlace,endPlace,seatClass,transportType" ;

    public static final String separator = "/";

    public static final String QR_CODE_BOUND = "8, 6, 20, 20";

    public static final String FONT_ALIGN_MIDDLE = "middle";

    public static final String FONT_ALIGN_RIGHT = "right";

    public static final String FILE_TYPE_PDF = "pdf";

    public static final String FILE_TYPE_OFD = "ofd";
}
