/*
 * Converts loosely typed values to BigDecimal and rounds amounts to two decimals. Null, blank, the
 * text "null" and non-numeric input all become zero instead of an error.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额工具类
 */
public class BigDecimalUtil {

    /**
     * 转为BigDecimal，空值或非数字为0
     */
    public static BigDecimal transDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Thousands separators are removed, so "1,234.50" parses as 1234.50.
        String str = value.toString().trim().replace(",", "");
        if (str.isEmpty() || "null".equalsIgnoreCase(str)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 保留两位小数，四舍五入
     */
    public static BigDecimal format(Object value) {
        // Rounds half up, so 2.345 becomes 2.35 and null becomes 0.00.
        return transDecimal(value).setScale(2, RoundingMode.HALF_UP);
    }
}
