package kd.imc.rim.common.utils.extract;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * XML documents as JSON: the children of the root element become the keys of the result; an element with child
 * elements becomes a JSONObject, one without its trimmed text; an element name repeated under one parent becomes a
 * JSONArray of its values. Attributes are not read.
 */
public class XmlUtil {

    public static JSONObject xml2Json(String xml) throws DocumentException {
        return toJson(new SAXReader().read(new StringReader(xml)));
    }

    /** The document in the bytes (its encoding as the XML declares, UTF-8 by default); null for no bytes. */
    public static JSONObject readXml(byte[] xml) throws DocumentException {
        if (xml == null || xml.length == 0) {
            return null;
        }
        return toJson(new SAXReader().read(new ByteArrayInputStream(xml)));
    }

    private static JSONObject toJson(Document document) {
        return elementToJson(document.getRootElement());
    }

    private static JSONObject elementToJson(Element element) {
        JSONObject json = new JSONObject(true);
        for (Element child : element.elements()) {
            Object value = child.elements().isEmpty() ? child.getTextTrim() : elementToJson(child);
            String name = child.getName();
            Object held = json.get(name);
            if (held == null) {
                json.put(name, value);
            } else if (held instanceof JSONArray) {
                ((JSONArray) held).add(value);
            } else {
                JSONArray values = new JSONArray();
                values.add(held);
                values.add(value);
                json.put(name, values);
            }
        }
        return json;
    }
}
