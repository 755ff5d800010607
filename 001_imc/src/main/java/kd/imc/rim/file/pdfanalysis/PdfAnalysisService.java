/*
 * Extracts all-electric invoice fields from a PDF with regexes over its page text. pdfbox returns
 * the text sorted by position. analysis runs single-match patterns for the number, date and
 * totals, and collect-all patterns for names and tax numbers, assigning buyer and seller by order
 * of appearance. The first and all helpers return null or an empty list when a pattern is absent,
 * so missing fields become null JSON values.
 */
package kd.imc.rim.file.pdfanalysis;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * PDF电子发票解析：按票面文字（pdfbox按位置排序取出）读取全电票的票面信息。
 * 结果与 OfdUtil.getAllElectricInvoiceMap 同形：{type:"2", invoice:{...}, description:"全电票"}，
 * invoice 的键为 invoiceNo、invoiceCode（全电票为空）、invoiceDate（票面文字，如"2024年01月15日"）、invoiceAmount、
 * totalTaxAmount、totalAmount、checkCode（全电票为空）、buyerName、buyerTaxNo、salerName、salerTaxNo、
 * invoiceType（发票云票种：标题含"专用发票"为"27"，否则"26"）。
 */
public class PdfAnalysisService {

    private static final Pattern INVOICE_NO = Pattern.compile("发票号码[：:]\\s*(\\d{20})");
    private static final Pattern INVOICE_DATE = Pattern.compile("开票日期[：:]\\s*(\\d{4}年\\d{1,2}月\\d{1,2}日)");
    // 购买方在左、销售方在右，按位置排序后同一行内先购方后销方
    private static final Pattern NAME = Pattern.compile("名\\s*称[：:]\\s*(\\S+)");
    /**
     * Tax numbers are digits and uppercase letters only; a lowercase letter ends the match.
     */
    private static final Pattern TAX_NO = Pattern.compile("纳税人识别号[：:]\\s*([0-9A-Z]+)");
    /**
     * Example: 合 计 ¥100.00 ¥13.00 gives group 1 100.00 as the amount and group 2 13.00 as the tax.
     */
    private static final Pattern SUBTOTAL = Pattern.compile("合\\s*计\\s*¥\\s*(-?[\\d.]+)\\s*¥\\s*(-?[\\d.]+)");
    /**
     * The marker uses full-width parentheses, so an ASCII (小写) does not match.
     */
    private static final Pattern TOTAL = Pattern.compile("（小写）\\s*¥\\s*(-?[\\d.]+)");

    /**
     * 票面不是全电票（没有20位发票号码）时返回null；多页时购销方取第一页，合计、价税合计取首次出现处
     */
    public static JSONObject analysis(PDDocument document) throws IOException {
        // The document is not closed here; the caller keeps ownership.
        PDFTextStripper stripper = new PDFTextStripper();
        // Position sorting lays out each row left to right, which the buyer-before-seller order
        // depends on.
        stripper.setSortByPosition(true);
        String text = stripper.getText(document);
        String invoiceNo = first(INVOICE_NO, text, 1);
        // Gate for the whole result: without a 20-digit run after 发票号码, nothing else is read.
        if (invoiceNo == null) {
            return null;
        }
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceNo", invoiceNo);
        invoice.put("invoiceCode", "");
        invoice.put("invoiceDate", first(INVOICE_DATE, text, 1));
        invoice.put("invoiceAmount", first(SUBTOTAL, text, 1));
        invoice.put("totalTaxAmount", first(SUBTOTAL, text, 2));
        invoice.put("totalAmount", first(TOTAL, text, 1));
        invoice.put("checkCode", "");
        List<String> names = all(NAME, text);
        List<String> taxNos = all(TAX_NO, text);
        invoice.put("buyerName", names.size() > 0 ? names.get(0) : null);
        invoice.put("salerName", names.size() > 1 ? names.get(1) : null);
        invoice.put("buyerTaxNo", taxNos.size() > 0 ? taxNos.get(0) : null);
        invoice.put("salerTaxNo", taxNos.size() > 1 ? taxNos.get(1) : null);
        // Matches 专用发票 anywhere in the page text, not only in the title.
        invoice.put("invoiceType", text.contains("专用发票") ? "27" : "26");
        JSONObject result = new JSONObject();
        result.put("type", "2");
        result.put("invoice", invoice);
        result.put("description", "全电票");
        return result;
    }

    private static String first(Pattern pattern, String text, int group) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(group) : null;
    }

    private static List<String> all(Pattern pattern, String text) {
        List<String> values = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }
}
