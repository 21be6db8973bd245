/*
 * Reads, writes and converts platform DynamicObject entities by their properties. Every lookup by
 * name goes through hasProperty, which scans the entity type's declared properties. This lets
 * callers use a field name that a given entity may lack without getting an error.
 * dynamicObjectToMap walks an entity recursively into a plain map.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * DynamicObject取值、赋值与转换
 */
public class DynamicObjectUtil {

    /**
     * 将实体数据转为字段名-值的Map：引用字段取其id，分录转为Map列表
     */
    public static Map<String, Object> dynamicObjectToMap(Object object) {
        Map<String, Object> map = new HashMap<>();
        // Anything that is not a DynamicObject, including null, gives an empty map.
        if (!(object instanceof DynamicObject)) {
            return map;
        }
        DynamicObject dynamicObject = (DynamicObject) object;
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = dynamicObject.get(name);
            if (value instanceof DynamicObject) {
                // Referenced entities are reduced to their primary key, while entry rows are
                // converted recursively.
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(dynamicObjectToMap(row));
                }
                value = rows;
            }
            map.put(name, value);
        }
        return map;
    }

    public static Map<String, Object> dynamicObject2Map(DynamicObject object) {
        return dynamicObjectToMap(object);
    }

    /**
     * 字段值转字符串，日期按格式转换，空值为空串
     */
    public static String fieldToString(Object value, String pattern) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value, pattern);
        }
        return value.toString();
    }

    /**
     * 取引用字段或数值的long值，取不到为0
     */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null && StringUtils.isNotBlank(value.toString())) {
            try {
                // Numeric text is parsed through BigDecimal and cut to a long, so "12.9" gives 12
                // and "abc" gives 0.
                return new BigDecimal(value.toString().trim()).longValue();
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    /**
     * 实体含该字段时取值，否则为null
     */
    public static Object getValue(DynamicObject object, String field) {
        if (!hasProperty(object, field)) {
            return null;
        }
        return object.get(field);
    }

    /**
     * 实体含该字段且json中有该值时赋值
     */
    public static void setDynamicObjectValue(DynamicObject object, String field, JSONObject json, String key) {
        // containsKey is used so that an explicit null in the json clears the field, while a
        // missing key leaves it as it is.
        if (!hasProperty(object, field) || json == null || !json.containsKey(key)) {
            return;
        }
        object.set(field, json.get(key));
    }

    static boolean hasProperty(DynamicObject object, String field) {
        if (object == null || field == null) {
            return false;
        }
        // Linear scan over the declared properties on every call. CommonUtils also uses it, which
        // is why it is package-visible.
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (field.equals(property.getName())) {
                return true;
            }
        }
        return false;
    }
}
