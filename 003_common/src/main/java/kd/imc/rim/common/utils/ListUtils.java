package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Splitting lists.
 */
public class ListUtils {

    /** The elements from from (included) to to (excluded, cut to the size) as a new JSONArray. */
    public static JSONArray subJSONArray(JSONArray array, int from, int to) {
        JSONArray sub = new JSONArray();
        if (array == null) {
            return sub;
        }
        int end = Math.min(to, array.size());
        for (int i = Math.max(from, 0); i < end; i++) {
            sub.add(array.get(i));
        }
        return sub;
    }

    /**
     * Groups the objects by the month (yyyyMM) of their date field, months in the order they first appear. Null
     * elements and objects without that date are left out; a date that does not parse throws (fastjson).
     */
    public static Map<String, List<JSONObject>> splitListToMonth(List<JSONObject> list, String dateKey) {
        Map<String, List<JSONObject>> months = new LinkedHashMap<>();
        if (list == null) {
            return months;
        }
        for (JSONObject obj : list) {
            if (obj == null) {
                continue;
            }
            Date date = obj.getDate(dateKey);
            if (date == null) {
                continue;
            }
            months.computeIfAbsent(DateUtils.format(date, "yyyyMM"), k -> new ArrayList<>()).add(obj);
        }
        return months;
    }

    /** Consecutive pieces of at most size elements (size below 1 counts as 1); empty for a null or empty list. */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> pieces = new ArrayList<>();
        if (list == null) {
            return pieces;
        }
        int step = Math.max(size, 1);
        for (int i = 0; i < list.size(); i += step) {
            pieces.add(new ArrayList<>(list.subList(i, Math.min(i + step, list.size()))));
        }
        return pieces;
    }
}
