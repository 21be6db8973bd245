/*
 * Parses travel entries out of passenger transport invoice remarks into JSON objects. Remarks are
 * first normalised to ASCII punctuation and then scanned as key:value pairs, and only keys listed
 * in REMARK_KEYS are kept. Each traveler key opens a new object, which later pairs fill until the
 * next traveler key. A final pass merges departure and destination into travelPlace and turns
 * transport type names into codes.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 旅客运输服务发票备注中的出行信息解析，如：
 * 出行人:张三;有效身份证件号:110101199001011234;出行日期:2024-01-01;出发地:北京;到达地:上海;等级:二等座;交通工具类型:火车
 * 每个"出行人"开始一条出行记录。
 */
public class PassengerTransportRemarkParser {

    /**
     * Lookups use the exact trimmed name, so "汽车" does not match "长途汽车".
     */
    private static final Map<String, Integer> TRANSPORT_TYPE_CODES = new LinkedHashMap<>();

    private static final Map<String, String> REMARK_KEYS = new LinkedHashMap<>();

    /**
     * A key runs up to the colon and may not contain spaces, commas or semicolons; the value stops
     * at the next semicolon, comma or whitespace and may be empty.
     */
    private static final Pattern ITEM = Pattern.compile("([^:;,\\s]+):([^;,\\s]*)");

    static {
        TRANSPORT_TYPE_CODES.put("飞机", 1);
        TRANSPORT_TYPE_CODES.put("火车", 2);
        TRANSPORT_TYPE_CODES.put("长途汽车", 3);
        TRANSPORT_TYPE_CODES.put("公共交通", 4);
        TRANSPORT_TYPE_CODES.put("出租车", 5);
        TRANSPORT_TYPE_CODES.put("汽车", 6);
        TRANSPORT_TYPE_CODES.put("船舶", 7);
        TRANSPORT_TYPE_CODES.put("其他", 9);

        REMARK_KEYS.put("出行人", "traveler");
        REMARK_KEYS.put("有效身份证件号", "cardNo");
        // Two remark labels map to cardNo, so whichever appears later for the same traveler wins.
        REMARK_KEYS.put("证件号码", "cardNo");
        REMARK_KEYS.put("出行日期", "travelDate");
        REMARK_KEYS.put("出发地", "departure");
        REMARK_KEYS.put("到达地", "destination");
        REMARK_KEYS.put("等级", "seatLevel");
        REMARK_KEYS.put("交通工具类型", "transportType");
    }

    /**
     * 交通工具类型名称转编码，未知名称为null
     */
    public static Integer mapTransportTypeToCode(String transportType) {
        return transportType == null ? null : TRANSPORT_TYPE_CODES.get(transportType.trim());
    }

    /**
     * 从备注解析出行人列表(traveler、cardNo、travelDate、travelPlace、seatLevel、transportType)，无出行人时为空
     */
    public static JSONArray parseItineraries(String remark) {
        JSONArray travelers = new JSONArray();
        if (StringUtils.isBlank(remark)) {
            return travelers;
        }
        // Full-width colons and semicolons become ASCII, and spaces after a colon are dropped, so
        // "出行人: X" still yields "X" instead of an empty value.
        String text = StringRegUtils.chineseCharToEnglishChar(remark).replaceAll(":\\s+", ":");
        JSONObject current = null;
        Matcher matcher = ITEM.matcher(text);
        while (matcher.find()) {
            String key = REMARK_KEYS.get(matcher.group(1));
            if (key == null) {
                continue;
            }
            if ("traveler".equals(key)) {
                current = new JSONObject();
                travelers.add(current);
            }
            // Pairs seen before the first traveler key have no object to go into and are dropped.
            if (current != null) {
                current.put(key, matcher.group(2));
            }
        }
        for (int i = 0; i < travelers.size(); i++) {
            JSONObject traveler = travelers.getJSONObject(i);
            String departure = (String) traveler.remove("departure");
            String destination = (String) traveler.remove("destination");
            // With only a departure of 北京 the place becomes "北京-"; with neither part present, no
            // travelPlace is set.
            if (StringUtils.isNotEmpty(departure) || StringUtils.isNotEmpty(destination)) {
                traveler.put("travelPlace", StringUtils.trimToEmpty(departure) + "-" + StringUtils.trimToEmpty(destination));
            }
            Integer code = mapTransportTypeToCode(traveler.getString("transportType"));
            // An unknown type name such as "高铁" is left as text, while "火车" becomes "2".
            if (code != null) {
                traveler.put("transportType", code.toString());
            }
        }
        return travelers;
    }
}
