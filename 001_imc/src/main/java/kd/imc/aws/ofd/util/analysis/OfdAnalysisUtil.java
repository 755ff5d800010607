/*
 * Reads invoice fields from the first page of an OFD by position. Every non-empty text object in
 * every layer is collected once with its top-left corner and height. Each field is then looked up
 * as a label text plus whatever follows it, either inside the same object or to its right on the
 * same line. labels() orders repeated labels top to bottom, value() picks one occurrence and one
 * position in its row, and amount() reduces amounts to numeric characters.
 */
package kd.imc.aws.ofd.util.analysis;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.aws.ofd.util.OfdErrorType;

import org.ofdrw.core.basicStructure.pageObj.layer.CT_Layer;
import org.ofdrw.core.basicStructure.pageObj.layer.PageBlockType;
import org.ofdrw.core.basicStructure.pageObj.layer.block.CT_PageBlock;
import org.ofdrw.core.basicStructure.pageObj.layer.block.TextObject;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.text.TextCode;
import org.ofdrw.reader.OFDReader;

/**
 * 根据坐标获取ofd发票信息
 * <p>
 * 取第1页(含模板页)的文字对象及其外接框(Boundary)。标签是文字对象的开头(忽略空白)，
 * 标签的值是同一文字对象中标签(及冒号)后的文字，没有时取同一行右侧的文字对象(由近到远)。
 * 同一行：两个外接框的纵向中线相差不到较矮者高度的一半。
 * <ul>
 * <li>名称、纳税人识别号各出现两次：靠上的(同一行时靠左的)是购买方，另一个是销售方</li>
 * <li>合计：右侧依次为金额、税额；价税合计：取该行最右侧的文字(小写金额)</li>
 * <li>金额只保留数字、小数点和负号；其余的值去掉空白</li>
 * </ul>
 * 第1页上没有任何标签或文件读不出时返回null。
 */
public class OfdAnalysisUtil {

    private static Log LOGGER = LogFactory.getLog(OfdAnalysisUtil.class);

    /**
     * Used only as a presence check: if none of these starts any text object, the result is null
     * rather than an empty DTO.
     */
    private static final String[] LABELS = {"发票代码", "发票号码", "开票日期", "校验码", "名称", "纳税人识别号", "合计", "价税合计"};

    public static OfdInvoiceDto analysisOfdByCoordinate(byte[] ofdBytes) {
        List<Text> texts = new ArrayList<>();
        // Only page 1 is read, including every layer returned for it. Any failure while opening or
        // walking it is logged and yields null.
        try (OFDReader reader = new OFDReader(new ByteArrayInputStream(ofdBytes))) {
            for (CT_Layer layer : reader.getPageInfo(1).getAllLayer()) {
                collect(layer, texts);
            }
        } catch (Exception e) {
            LOGGER.error(OfdErrorType.EXTRACT_ERROR.getDescription(), e);
            return null;
        }
        boolean found = false;
        for (String label : LABELS) {
            found |= !labels(texts, label).isEmpty();
        }
        if (!found) {
            return null;
        }
        OfdInvoiceDto dto = new OfdInvoiceDto();
        dto.setInvoiceCode(value(texts, "发票代码", 0, 0));
        dto.setInvoiceNo(value(texts, "发票号码", 0, 0));
        dto.setInvoiceDate(value(texts, "开票日期", 0, 0));
        dto.setCheckCode(value(texts, "校验码", 0, 0));
        dto.setBuyerName(value(texts, "名称", 0, 0));
        dto.setBuyerTaxNo(value(texts, "纳税人识别号", 0, 0));
        dto.setSalerName(value(texts, "名称", 1, 0));
        dto.setSalerTaxNo(value(texts, "纳税人识别号", 1, 0));
        dto.setInvoiceAmount(amount(value(texts, "合计", 0, 0)));
        dto.setTotalTaxAmount(amount(value(texts, "合计", 0, 1)));
        // Example: for a row 价税合计 | (大写)... | ¥113.00, index -1 picks ¥113.00, which amount()
        // turns into 113.00.
        dto.setTotalAmount(amount(value(texts, "价税合计", 0, -1)));
        return dto;
    }

    /**
     * 第no个标签(购买方在前)右侧的第index个值，index为-1取最后一个；没有返回null
     */
    private static String value(List<Text> texts, String label, int no, int index) {
        List<Text> labels = labels(texts, label);
        if (labels.size() <= no) {
            return null;
        }
        Text t = labels.get(no);
        List<String> values = new ArrayList<>();
        // Strips the label and at most one leading half- or full-width colon, so 发票号码：123 gives
        // 123. A bare 发票号码 leaves an empty rest, which is not added.
        String rest = t.text.substring(label.length()).replaceFirst("^[:：]", "");
        if (!rest.isEmpty()) {
            values.add(rest);
        }
        // Candidates start right of the label's left edge on the same line, nearest first, after
        // any inline rest. Example: 名称 at x=20 with texts at x=60 and x=35 yields the x=35 text,
        // then the x=60 text.
        texts.stream().filter(o -> o.x > t.x && sameLine(o, t)).sorted(Comparator.comparingDouble(o -> o.x))
                .forEach(o -> values.add(o.text));
        // A negative index means the last value. With no values, i becomes -1 and null is
        // returned.
        int i = index < 0 ? values.size() - 1 : index;
        return i >= 0 && i < values.size() ? values.get(i) : null;
    }

    private static List<Text> labels(List<Text> texts, String label) {
        // Texts on one line compare by x and all others by y. Example: a 名称 at y=40 precedes one
        // at y=90, so occurrence 0 is the upper one.
        return texts.stream().filter(t -> t.text.startsWith(label))
                .sorted((a, b) -> sameLine(a, b) ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y))
                .collect(Collectors.toList());
    }

    private static boolean sameLine(Text a, Text b) {
        // Compares vertical centres against half the shorter height. Example: y=10,h=4 gives
        // centre 12 and y=11,h=3 gives 12.5; the difference 0.5 is below 1.5, so they share a
        // line.
        return Math.abs(a.y + a.h / 2 - b.y - b.h / 2) < Math.min(a.h, b.h) / 2;
    }

    private static String amount(String value) {
        // Keeps digits, dot and minus only, so ¥1,234.50 becomes 1234.50 and -￥12.00 becomes
        // -12.00.
        return value == null ? null : value.replaceAll("[^0-9.\\-]", "");
    }

    private static void collect(CT_PageBlock block, List<Text> texts) {
        // Recurses into nested page blocks so text inside composite blocks is found; other block
        // types are ignored.
        for (PageBlockType child : block.getPageBlocks()) {
            if (child instanceof TextObject) {
                StringBuilder sb = new StringBuilder();
                for (TextCode code : ((TextObject) child).getTextCodes()) {
                    sb.append(code.getContent());
                }
                // (?U) makes \s match Unicode whitespace such as the full-width space, so 名 称
                // becomes 名称 and matches the label. Objects that end up empty are dropped.
                String text = sb.toString().replaceAll("(?U)\\s", "");
                if (!text.isEmpty()) {
                    texts.add(new Text(text, ((TextObject) child).getBoundary()));
                }
            } else if (child instanceof CT_PageBlock) {
                collect((CT_PageBlock) child, texts);
            }
        }
    }

    /** 页面上的一段文字及其位置(mm) */
    private static class Text {
        final String text;
        final double x;
        final double y;
        final double h;

        /**
         * Takes the Boundary's top-left corner and height. Width is not kept, since only left
         * edges and vertical extents are compared.
         */
        Text(String text, ST_Box box) {
            this.text = text;
            this.x = box.getTopLeftX();
            this.y = box.getTopLeftY();
            this.h = box.getHeight();
        }
    }
}
