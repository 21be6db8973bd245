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
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
