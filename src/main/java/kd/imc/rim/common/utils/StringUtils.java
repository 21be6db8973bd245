/*
 * Small string helpers: null-safe empty and blank checks, trimming, a numeric check delegated to
 * Commons Lang, and bracket variants for matching names.
 */
package kd.imc.rim.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 字符串工具类
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        // Unlike isBlank, a string of spaces is not empty here.
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return org.apache.commons.lang3.StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static String trimToEmpty(String str) {
        return str == null ? "" : str.trim();
    }

    public static boolean isNumeric(String str) {
        // Commons Lang counts only Unicode digits as numeric, so "-1", "1.5" and "" return false.
        return org.apache.commons.lang3.StringUtils.isNumeric(str);
    }

    /**
     * 名称的中英文括号互换，返回原名称及其括号变体
     */
    public static Set<String> convertBrackets(String name) {
        Set<String> names = new LinkedHashSet<>(4);
        if (isBlank(name)) {
            return names;
        }
        // For "A(B)" the set holds "A(B)" and "A（B）"; the third variant equals the original and
        // the set drops it.
        names.add(name);
        names.add(name.replace('(', '（').replace(')', '）'));
        names.add(name.replace('（', '(').replace('）', ')'));
        return names;
    }
}
