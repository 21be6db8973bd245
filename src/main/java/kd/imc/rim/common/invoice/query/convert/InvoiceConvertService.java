/*
 * Turns stored invoice data back into invoice json. The main record, the invoice type record and
 * the file record are merged into one map, with later non-empty values winning. Each field name
 * becomes a json key, through the JSON_KEYS exceptions or else a snake-to-camel rule. Lists become
 * arrays of converted rows, and dates are formatted when a format is set. The invoice type is then
 * replaced by its cloud type code. The invoice type and date format are fixed per instance.
 */
package kd.imc.rim.common.invoice.query.convert;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 把库中的发票（主表、票种实体、文件记录的字段）转回发票json：字段名转为json键（invoice_amount -> invoiceAmount），
 * 分录转为行数组，发票类型转为发票云的类型编码。保存时按同一规则由json键找字段。
 */
public class InvoiceConvertService {

    /** 不按驼峰规则对应的字段名与json键 */
    private static final Map<String, String> JSON_KEYS = new HashMap<>();

    static {
        JSON_KEYS.put("zerotaxrate_flag", "zeroTaxRateFlag");
        JSON_KEYS.put("travelerlist", "travelerList");
        JSON_KEYS.put("cardno", "cardNo");
        JSON_KEYS.put("transporttype", "transportType");
        JSON_KEYS.put("electronic_no", "etaxInvoiceNo");
    }

    /**
     * When set, this type is used for every converted map. When null, the type is read from each
     * map's invoice_type field.
     */
    private final Long invoiceType;

    /** 日期的输出格式，为空时保留日期对象 */
    private final String dateFormat;

    protected InvoiceConvertService(Long invoiceType, String dateFormat) {
        this.invoiceType = invoiceType;
        this.dateFormat = dateFormat;
    }

    public static InvoiceConvertService newInstance(Long invoiceType) {
        return newInstance(invoiceType, null);
    }

    public static InvoiceConvertService newInstance(Long invoiceType, String dateFormat) {
        return new InvoiceConvertService(invoiceType, dateFormat);
    }

    /**
     * 字段名对应的json键
     */
    public static String getJsonKey(String field) {
        // Explicit entries win first. For example, electronic_no becomes etaxInvoiceNo, which the
        // camel rule could never produce.
        String key = JSON_KEYS.get(field);
        if (key != null) {
            return key;
        }
        // Camel rule: each underscore is dropped and makes the next character upper case.
        // invoice_amount gives invoiceAmount, a leading "_a" gives "A", and "a__b" gives "aB".
        // field must not be null.
        StringBuilder builder = new StringBuilder(field.length());
        boolean upper = false;
        for (char c : field.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                // upper is reset after every non-underscore character, so only the character right
                // after an underscore run is raised.
                builder.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return builder.toString();
    }

    /**
     * 主表、票种实体与文件记录合成一张发票json（票种实体的值覆盖主表同名字段）
     */
    public JSONObject convert(DynamicObject mainObject, DynamicObject invoiceObject, DynamicObject fileObject) {
        // The merge order is main, then invoice type record, then file. A non-empty value in a
        // later map replaces the earlier one. The id stays the main record's, as putAll keeps an
        // existing id.
        Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(mainObject);
        putAll(map, DynamicObjectUtil.dynamicObjectToMap(invoiceObject));
        putAll(map, DynamicObjectUtil.dynamicObjectToMap(fileObject));
        return convert(map);
    }

    public JSONObject convert(Map<String, Object> invoiceMap) {
        JSONObject invoice = convertMap(invoiceMap);
        Long type = invoiceType;
        // convertMap has already written invoice_type under the key invoiceType. That raw value
        // stays unless a positive type is found below, which overwrites it with the cloud type
        // code.
        if (type == null && invoiceMap != null) {
            type = DynamicObjectUtil.getDynamicObjectLongValue(invoiceMap.get("invoice_type"));
        }
        if (type != null && type > 0L) {
            invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(type));
        }
        return invoice;
    }

    /**
     * 主表一行（发票列表）转为发票json
     */
    public static JSONObject convertInviceMainInfo(DynamicObject mainObject) {
        // Uses no fixed type, so each row's own invoice_type is converted. Dates are written as
        // yyyy-MM-dd text.
        return newInstance(null, "yyyy-MM-dd").convert(DynamicObjectUtil.dynamicObjectToMap(mainObject));
    }

    /**
     * 把source的非空值并入target，target的id保持不变
     */
    public static void putAll(Map<String, Object> target, Map<String, Object> source) {
        if (target == null || source == null) {
            return;
        }
        source.forEach((key, value) -> {
            // Null and empty-string values are skipped, so a blank later field cannot erase an
            // earlier value. Example: target {id:1, invoice_amount:100} and source {id:7,
            // invoice_amount:"", ticket_price:50} give {id:1, invoice_amount:100,
            // ticket_price:50}.
            if (value != null && !"".equals(value) && !("id".equals(key) && target.containsKey(key))) {
                target.put(key, value);
            }
        });
    }

    /**
     * 航空客票的不含税金额：主表没有时取票种实体的票价加燃油附加费
     */
    public static void updateAirInvocieAmount(Long invoiceType, Map<String, Object> mainMap, Map<String, Object> bodyMap) {
        // Only the two air ticket types are affected. For every other type the maps are left as
        // they are.
        boolean air = InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType);
        // An existing non-zero invoice_amount is kept. Only a value that compares equal to zero
        // after conversion gets replaced.
        if (!air || mainMap == null || bodyMap == null
                || BigDecimalUtil.transDecimal(mainMap.get("invoice_amount")).compareTo(BigDecimal.ZERO) != 0) {
            return;
        }
        // The amount is ticket price plus fuel surcharge from the invoice type record. For
        // example, 800 and 50 give 850, written into the main map.
        BigDecimal amount = BigDecimalUtil.transDecimal(bodyMap.get("ticket_price"))
                .add(BigDecimalUtil.transDecimal(bodyMap.get("fuel_surcharge")));
        mainMap.put("invoice_amount", amount);
    }

    @SuppressWarnings("unchecked")
    private JSONObject convertMap(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            // Entry rows that are maps are converted recursively, so rows nested inside rows also
            // get camel keys and formatted dates. Non-map elements are copied unchanged.
            if (value instanceof List) {
                JSONArray rows = new JSONArray();
                for (Object row : (List<Object>) value) {
                    rows.add(row instanceof Map ? convertMap((Map<String, Object>) row) : row);
                }
                value = rows;
            } else if (value instanceof Date && dateFormat != null) {
                value = DateUtils.format((Date) value, dateFormat);
            }
            json.put(getJsonKey(entry.getKey()), value);
        }
        return json;
    }
}
