/*
 * Parses XML text into a dom4j Document and serialises a Document back to UTF-8 bytes.
 */
package kd.imc.rim.file.utils;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * XML读写（dom4j，UTF-8）
 */
public class XmlUtil {

    /**
     * 解析XML字符串，不加载外部DTD（如SVG的DOCTYPE）
     */
    public static Document loadXML(String xml) throws DocumentException, SAXException {
        SAXReader reader = new SAXReader();
        // Without this feature, a DOCTYPE naming an external DTD would be fetched during parsing;
        // setFeature throws SAXException if the parser does not recognise the feature.
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader.read(new StringReader(xml));
    }

    /**
     * 文档转UTF-8字节
     */
    public static byte[] toByteArray(Document document) {
        return document.asXML().getBytes(StandardCharsets.UTF_8);
    }
}
