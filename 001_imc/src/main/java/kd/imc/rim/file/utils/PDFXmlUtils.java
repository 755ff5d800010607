/*
 * Loads a template XML from the classpath with dom4j and converts it recursively into fastjson
 * values. The public loader parses the resource and hands the root element to toJson, which builds
 * either an object or an array for each element.
 */
package kd.imc.rim.file.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.List;

import kd.bos.exception.KDException;
import kd.imc.rim.file.constant.ErrorCodeConstant;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * PDF模板XML转JSON
 */
public class PDFXmlUtils {

    /**
     * 读取classpath下的模板XML，返回其根元素的JSON（每次新建）。转换规则：
     * 元素的属性为JSON属性（字符串），子元素以其key属性（没有则以元素名）为键；
     * 子元素全部为position的元素转为数组，如JJZ下的COMMON。
     */
    public static JSONObject getPDFTemplateInfoFromXMLFile(String classpathPath) {
        // Any exception while opening or parsing, and a root whose children are all position (cast
        // fails), ends up wrapped in KDException with LOAD_ERROR.
        try (InputStream in = PDFXmlUtils.class.getClassLoader().getResourceAsStream(classpathPath)) {
            return (JSONObject) toJson(new SAXReader().read(in).getRootElement());
        } catch (Exception e) {
            throw new KDException(e, ErrorCodeConstant.LOAD_ERROR);
        }
    }

    private static Object toJson(Element element) {
        List<Element> children = element.elements();
        // In this branch the element's own attributes are dropped; an element without children
        // never takes it and becomes an object.
        if (!children.isEmpty() && children.stream().allMatch(child -> "position".equals(child.getName()))) {
            JSONArray array = new JSONArray(children.size());
            for (Element child : children) {
                array.add(toJson(child));
            }
            return array;
        }
        JSONObject json = new JSONObject();
        for (Attribute attribute : element.attributes()) {
            json.put(attribute.getName(), attribute.getValue());
        }
        for (Element child : children) {
            String key = child.attributeValue("key");
            // Attributes are put first, so a child whose key matches an attribute name replaces
            // it, and a later duplicate key replaces an earlier child.
            json.put(key == null ? child.getName() : key, toJson(child));
        }
        return json;
    }
}
