/*
 * Stand-in for the platform's serializer (kd.bos.dataentity.serialization.SerializationUtils): JSON via fastjson.
 */
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SerializationUtils {
    /** The object as JSON ("null" for null); a DynamicObject is written as its fields, entries as arrays. */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj), SerializerFeature.WriteDateUseDateFormat,
            SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Object plain(Object obj) {
        if (obj instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((DynamicObject) obj).getValues().entrySet()) {
                json.put(e.getKey(), plain(e.getValue()));
            }
            return json;
        }
        if (obj instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) obj) {
                rows.add(plain(row));
            }
            return rows;
        }
        return obj;
    }
}
