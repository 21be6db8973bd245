/*
 * isComapnyTaxNo trims and upper-cases the input, then checks it against the tax number pattern.
 * It rejects any string that is also a valid identity card number, which requires a match with
 * ID_CARD plus a strict birth-date parse.
 */
package kd.imc.rim.common.invoice.verify;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票校验的公共判断。
 */
public class VerifyUtil {

    /** 纳税人识别号：15、17、18、20 位数字或大写字母 */
    private static final Pattern TAX_NO = Pattern.compile("[0-9A-Z]{15}|[0-9A-Z]{17,18}|[0-9A-Z]{20}");

    /** 居民身份证号：15 位数字，或 17 位数字加校验位 */
    private static final Pattern ID_CARD = Pattern.compile("\\d{15}|\\d{17}[0-9X]");

    /**
     * 是否企业税号：符合纳税人识别号格式且不是个人身份证号
     */
    public static boolean isComapnyTaxNo(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return false;
        }
        String value = taxNo.trim().toUpperCase();
        return TAX_NO.matcher(value).matches() && !isIdCard(value);
    }

    private static boolean isIdCard(String value) {
        if (!ID_CARD.matcher(value).matches()) {
            return false;
        }
        // A 15-digit number holds a 6-digit date at offset 6, prefixed with 19. An 18-character
        // number holds an 8-digit date. Non-lenient parsing rejects impossible dates such as month
        // 13, so such a number still counts as a tax number.
        String birthday = value.length() == 15 ? "19" + value.substring(6, 12) : value.substring(6, 14);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            format.parse(birthday);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
