/*
 * Removes duplicate JSON objects from a list, comparing them by the values of the given keys.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 去重工具类
 */
public class DistinctUtl {

    /**
     * 按给定字段的值去重，保留先出现的数据
     */
    public static List<JSONObject> getUniqueJsonObjects(List<JSONObject> list, String... keys) {
        List<JSONObject> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        Set<List<String>> seen = new HashSet<>();
        for (JSONObject json : list) {
            // Values are read with getString, so 1 and "1" count as equal. A null element counts
            // as all-null values. With no keys, every element has the same empty key and only the
            // first is kept.
            List<String> values = new ArrayList<>(keys.length);
            for (String key : keys) {
                values.add(json == null ? null : json.getString(key));
            }
            // The set only accepts unseen keys, so the first occurrence stays in the result and
            // keeps its position.
            if (seen.add(values)) {
                result.add(json);
            }
        }
        return result;
    }
}
