// Stand-in for the platform's string helpers; the work is commons-lang3's.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Null, or an object whose text is blank. */
    public static boolean isBlank(Object o) {
        return o == null || org.apache.commons.lang3.StringUtils.isBlank(o.toString());
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static String trimToEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.trimToEmpty(s);
    }

    public static String substringBetween(String s, String open, String close) {
        return org.apache.commons.lang3.StringUtils.substringBetween(s, open, close);
    }

    public static String substringAfterLast(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfterLast(s, separator);
    }
}
