/*
 * Two fastjson helpers: typed conversion of a JSONArray, and a deep copy made by serializing and
 * parsing back.
 */
package kd.imc.rim.file.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * fastjson辅助
 */
public class JsonUtils {

    /**
     * 逐个元素转为clazz，null元素保留为null。
     */
    public static <T> List<T> toList(JSONArray array, Class<T> clazz) {
        List<T> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            // getObject converts each element to clazz, in index order.
            list.add(array.getObject(i, clazz));
        }
        return list;
    }

    /**
     * 经JSON往返深拷贝，结果与obj同类型。
     */
    public static Object clone(Object obj) {
        // Only state that survives the JSON round trip is copied; the result is a new instance of
        // obj's runtime class.
        return JSON.parseObject(JSON.toJSONString(obj), obj.getClass());
    }
}
