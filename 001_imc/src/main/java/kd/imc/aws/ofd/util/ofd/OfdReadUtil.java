/*
 * Pulls the data file stored as the first OFD attachment and turns its XML into maps.
 * readAttachment opens the package and returns that attachment's name and bytes, parse yields the
 * root element, and toMap turns child elements into nested HashMaps. extractData returns that map,
 * or for an xbrl root the raw text with its name and type. extractAllElectricInvoiceData also
 * copies selected paths into invoice keys. Every failure becomes a ReadException whose
 * OfdErrorType separates loading, attachment and parsing problems.
 */
package kd.imc.aws.ofd.util.ofd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.aws.ofd.config.exception.ReadException;
import kd.imc.aws.ofd.util.OfdErrorType;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.ofdrw.core.attachment.CT_Attachment;
import org.ofdrw.reader.OFDReader;

/**
 * 读取ofd中附带的发票数据
 * <p>
 * 发票数据是ofd的第一个附件(Attachments.xml 中的第一项)，内容为xml：
 * <ul>
 * <li>普通发票数据：根元素的子元素名即 map 的 key，有子元素的元素(如 Seller、Buyer)转为嵌套 Map，
 * 其余取文本(String)，同名元素只保留最后一个。DocID 为 "01" 表示发票，例如
 * {@code <Invoice><DocID>01</DocID><InvoiceNo>..</InvoiceNo><Seller><SellerName>..</SellerName></Seller></Invoice>}</li>
 * <li>全电票数据：元素同上，根元素名为 {@code EInvoice}</li>
 * <li>税控xbrl：根元素(不计前缀)为 {@code xbrl}，返回 file_type="xbrl"、file_data(xml文本)、file_name(附件名)</li>
 * </ul>
 * 文件无法加载抛 LOAD_ERROR，没有附件或附件取不到抛 LOAD_ATTACHMENT_ERROR，附件不是xml抛 EXTRACT_ERROR。
 */
public class OfdReadUtil {

    private static Log LOGGER = LogFactory.getLog(OfdReadUtil.class);

    /** 全电票根元素名 */
    private static final String ALL_ELECTRIC_ROOT = "EInvoice";

    /** 全电票：{OfdInvoiceDto的json名, 发票数据中的元素路径...} */
    private static final String[][] ALL_ELECTRIC_KEYS = {
            {"invoiceNo", "InvoiceNo"}, {"invoiceCode", "InvoiceCode"}, {"invoiceDate", "IssueDate"},
            {"invoiceAmount", "TaxExclusiveTotalAmount"}, {"totalAmount", "TaxInclusiveTotalAmount"},
            {"totalTaxAmount", "TaxTotalAmount"}, {"checkCode", "InvoiceCheckCode"},
            {"salerName", "Seller", "SellerName"}, {"salerTaxNo", "Seller", "SellerTaxID"},
            {"buyerName", "Buyer", "BuyerName"}, {"buyerTaxNo", "Buyer", "BuyerTaxID"}};

    /**
     * 获取ofd中的发票数据或税控xbrl，不返回null
     */
    public static Map<String, Object> extractData(byte[] ofdBytes) {
        Map.Entry<String, byte[]> attachment = readAttachment(ofdBytes);
        Element root = parse(attachment.getValue());
        // getName returns the local name, so a prefixed root such as xbrli:xbrl also takes the
        // xbrl branch.
        if (!"xbrl".equals(root.getName())) {
            return toMap(root);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("file_type", "xbrl");
        result.put("file_name", attachment.getKey());
        // The attachment bytes are decoded as UTF-8 whatever the XML declaration says.
        result.put("file_data", new String(attachment.getValue(), StandardCharsets.UTF_8));
        return result;
    }

    /**
     * 获取ofd中的全电票数据：{type:"2", invoice:HashMap, description:"全电票"}；不是全电票返回空map
     */
    public static Map<String, Object> extractAllElectricInvoiceData(byte[] ofdBytes) {
        Element root = parse(readAttachment(ofdBytes).getValue());
        Map<String, Object> result = new HashMap<>();
        // The root name must be exactly EInvoice. Ordinary invoices and xbrl return an empty map,
        // but unreadable files still throw.
        if (!ALL_ELECTRIC_ROOT.equals(root.getName())) {
            return result;
        }
        Map<String, Object> data = toMap(root);
        HashMap<String, Object> invoice = new HashMap<>();
        for (String[] keys : ALL_ELECTRIC_KEYS) {
            Object value = data;
            // Walks the path while the current value is a map, and keeps the value only if the
            // path ends on text. Example: a missing Buyer element leaves buyerName out of invoice
            // instead of putting null.
            for (int i = 1; i < keys.length && value instanceof Map; i++) {
                value = ((Map) value).get(keys[i]);
            }
            if (value instanceof String) {
                invoice.put(keys[0], value);
            }
        }
        // invoiceType and the result envelope are fixed for every all-electric invoice.
        invoice.put("invoiceType", "26");
        result.put("type", "2");
        result.put("invoice", invoice);
        result.put("description", "全电票");
        return result;
    }

    /**
     * 读取第一个附件：附件名 -> 内容
     */
    private static Map.Entry<String, byte[]> readAttachment(byte[] ofdBytes) {
        // The reader is opened outside try-with-resources so that a load failure maps to
        // LOAD_ERROR, while later failures map to LOAD_ATTACHMENT_ERROR.
        OFDReader ofdReader;
        try {
            ofdReader = new OFDReader(new ByteArrayInputStream(ofdBytes));
        } catch (Exception e) {
            LOGGER.error(OfdErrorType.LOAD_ERROR.getDescription(), e);
            throw new ReadException(OfdErrorType.LOAD_ERROR);
        }
        try (OFDReader reader = ofdReader) {
            List<CT_Attachment> attachments = reader.getAttachmentList();
            // An empty attachment list and an unresolvable first attachment both give a null file,
            // hence one error code.
            Path file = attachments.isEmpty() ? null : reader.getAttachmentFile(attachments.get(0));
            if (file == null) {
                // ReadException is unchecked and not an IOException, so it passes through the
                // catch below unchanged.
                throw new ReadException(OfdErrorType.LOAD_ATTACHMENT_ERROR);
            }
            // The bytes are read inside the try, while the reader that supplied the path is still
            // open.
            return new AbstractMap.SimpleEntry<>(attachments.get(0).getAttachmentName(), Files.readAllBytes(file));
        } catch (IOException e) {
            // This catch also receives an IOException thrown while closing the reader.
            LOGGER.error(OfdErrorType.LOAD_ATTACHMENT_ERROR.getDescription(), e);
            throw new ReadException(OfdErrorType.LOAD_ATTACHMENT_ERROR);
        }
    }

    private static Element parse(byte[] xml) {
        try {
            // Any parse failure, including attachment content that is not XML, becomes
            // EXTRACT_ERROR.
            return SAXReader.createDefault().read(new ByteArrayInputStream(xml)).getRootElement();
        } catch (Exception e) {
            LOGGER.error(OfdErrorType.EXTRACT_ERROR.getDescription(), e);
            throw new ReadException(OfdErrorType.EXTRACT_ERROR);
        }
    }

    private static Map<String, Object> toMap(Element element) {
        Map<String, Object> map = new HashMap<>();
        for (Element child : element.elements()) {
            // Leaf elements give trimmed text and elements with children recurse. Attributes and
            // text mixed with children are dropped. A repeated name keeps the last occurrence, so
            // two Item elements leave only the second.
            map.put(child.getName(), child.elements().isEmpty() ? child.getTextTrim() : toMap(child));
        }
        return map;
    }
}
