/*
 * getVerfifyConfig reads at most two rim_verify_config rows for an organisation and returns the
 * owner fields as strings. compare evaluates one filter condition against a document value and
 * recurses into collections. Its helper compareTo orders dates first, then numbers, then text.
 */
package kd.imc.rim.common.invoice.verify;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票校验：组织、单据类型的校验配置（rim_verify_config），以及过滤条件的比较。
 */
public class VerifyService {

    /**
     * These names also serve as the keys copied into the result, so adding a field here both
     * queries it and returns it.
     */
    private static final String CONFIG_FIELDS = "owner_repeat,owner_repeat_invoicetype,owner_type";

    /** 过滤行以编码保存的比较符 */
    private static final Map<String, String> COMPARE_CODES = Map.of("9", "is not null", "36", "<", "58", "not like",
            "59", "like", "65", ">=", "105", "in");

    /**
     * 组织（orgId）与单据类型（billType）的校验配置；单据类型无专门配置时取该组织的通用配置，都没有时为空
     */
    public static JSONObject getVerfifyConfig(Map<String, Object> verifyParam) {
        JSONObject config = new JSONObject();
        QFilter orgFilter = new QFilter("org", "=", verifyParam.get("orgId"));
        Object billType = verifyParam.get("billType");
        DynamicObject row = null;
        // A null or empty bill type skips straight to the general query.
        if (billType != null && StringUtils.isNotEmpty(billType.toString())) {
            row = QueryServiceHelper.queryOne("rim_verify_config", CONFIG_FIELDS,
                    new QFilter[]{orgFilter, new QFilter("bill_type", "=", billType)});
        }
        if (row == null) {
            row = QueryServiceHelper.queryOne("rim_verify_config", CONFIG_FIELDS,
                    new QFilter[]{orgFilter, new QFilter("bill_type", "=", "")});
        }
        if (row != null) {
            for (String field : CONFIG_FIELDS.split(",")) {
                // Values are copied as strings, so the result has all three keys or none.
                config.put(field, row.getString(field));
            }
        }
        return config;
    }

    /**
     * 单据值与过滤值按比较符（或其编码，见COMPARE_CODES）比较：=、!=、>、>=、<、<=、like（包含）、not like、in、not in、is null、is not null。
     * 单据值为多个（如明细各行）时，任一个满足即满足；数值、日期按大小比，其余按文本比。
     */
    public static boolean compare(Object value, String compareType, List<Object> filterValues, Object baseValue) {
        List<Object> filters = filterValues == null ? Collections.emptyList() : filterValues;
        if (value instanceof Collection) {
            for (Object one : (Collection<?>) value) {
                if (compare(one, compareType, filters, baseValue)) {
                    return true;
                }
            }
            // An empty collection is judged as a null value, so "is null" holds for it. A
            // non-empty collection with no match yields false.
            return ((Collection<?>) value).isEmpty() && compare(null, compareType, filters, baseValue);
        }
        // Single-value operators use the first filter value, or baseValue when there are none.
        Object filter = filters.isEmpty() ? baseValue : filters.get(0);
        String text = value == null ? "" : value.toString();
        // Case and surrounding spaces are ignored, and codes are mapped first; for example, "59"
        // becomes like. Any unknown type falls through to equality.
        String type = StringUtils.trimToEmpty(compareType).toLowerCase();
        switch (COMPARE_CODES.getOrDefault(type, type)) {
            case "is null":
                return text.isEmpty();
            case "is not null":
                return !text.isEmpty();
            case "in":
                // in and not in use every filter value and ignore baseValue. With no filters, in
                // is false and not in is true.
                return filters.stream().anyMatch(f -> compareTo(value, f) == 0);
            case "not in":
                return filters.stream().noneMatch(f -> compareTo(value, f) == 0);
            case "like":
                // like is a plain substring test on the text form, with no wildcard handling.
                return filter != null && text.contains(filter.toString());
            case "not like":
                return filter == null || !text.contains(filter.toString());
            case "!=":
            case "<>":
                return compareTo(value, filter) != 0;
            case ">":
                return compareTo(value, filter) > 0;
            case ">=":
                return compareTo(value, filter) >= 0;
            case "<":
                return compareTo(value, filter) < 0;
            case "<=":
                return compareTo(value, filter) <= 0;
            default:
                return compareTo(value, filter) == 0;
        }
    }

    private static int compareTo(Object value, Object filter) {
        if (value == null || filter == null) {
            // null sorts below any value and equals only null. For example, > with a null filter
            // holds for any non-null value.
            return value == filter ? 0 : (value == null ? -1 : 1);
        }
        try {
            // Dates take precedence over numbers. If either side fails to convert, the runtime
            // exception falls back to text order. For example, "10" vs "9" compares as numbers,
            // giving 10 > 9, but "10a" vs "9" compares as text and is less.
            if (value instanceof Date || filter instanceof Date) {
                return TypeUtils.castToDate(value).compareTo(TypeUtils.castToDate(filter));
            }
            return new BigDecimal(value.toString().trim()).compareTo(new BigDecimal(filter.toString().trim()));
        } catch (RuntimeException e) {
            return value.toString().compareTo(filter.toString());
        }
    }
}
