/*
 * Parses trimmed text with new BigDecimal, e.g. " 12.50 " gives 12.50. Null, blank text and
 * BigDecimal values go to the common BigDecimalUtil.
 */
package kd.imc.rim.file.utils;

import java.math.BigDecimal;

/**
 * 金额转换
 */
public class BigDecimalUtil {

    /**
     * 转为BigDecimal：空值为0，不是数字时抛出NumberFormatException
     */
    public static BigDecimal transDecimal(Object value) {
        String text = value == null ? "" : value.toString().trim();
        return value instanceof BigDecimal || text.isEmpty() ? kd.imc.rim.common.utils.BigDecimalUtil.transDecimal(value)
                : new BigDecimal(text);
    }
}
