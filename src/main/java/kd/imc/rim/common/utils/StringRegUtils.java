/*
 * Normalises recognised text: it converts Chinese and full-width punctuation to ASCII, strips
 * classes of characters, and finds where a leading name ends. PassengerTransportRemarkParser calls
 * chineseCharToEnglishChar before it splits remarks.
 */
package kd.imc.rim.common.utils;

/**
 * 识别文本的字符规范
 */
public class StringRegUtils {

    /**
     * Characters are paired by position with ENGLISH_PUNCTUATION, so both strings must keep the
     * same length and order; the last entry, the ideographic space, maps to an ASCII space.
     */
    private static final String CHINESE_PUNCTUATION = "：（）【】，；。！？“”‘’、　";
    private static final String ENGLISH_PUNCTUATION = ":()[],;.!?\"\"'', ";

    /**
     * 中文标点与全角字符转为英文半角字符
     */
    public static String chineseCharToEnglishChar(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            int index = CHINESE_PUNCTUATION.indexOf(c);
            if (index >= 0) {
                builder.append(ENGLISH_PUNCTUATION.charAt(index));
            } else if (c >= '\uFF01' && c <= '\uFF5E') {
                builder.append((char) (c - 0xFEE0));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * 去掉空白与标点符号
     */
    public static String filterChar(String str) {
        // Unicode punctuation and symbol categories are removed as well as whitespace, so "A-B ¥1"
        // becomes "AB1".
        return str == null ? "" : str.replaceAll("[\\s\\p{P}\\p{S}]", "");
    }

    /**
     * 只保留字母与数字
     */
    public static String filterAllChar(String str) {
        return str == null ? "" : str.replaceAll("[^0-9A-Za-z]", "");
    }

    /**
     * 去掉控制字符与零宽字符，保留换行与制表符
     */
    public static String filterNoSplitChar(String str) {
        // Zero-width space, non-joiner, joiner and the byte order mark are removed along with
        // control characters.
        return str == null ? null : str.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]|[\u200B-\u200D\uFEFF]", "");
    }

    /**
     * 名称的结束位置：跳过开头的冒号与空白后，到第一个空白或分隔符为止
     */
    public static int getEndIndex(String str) {
        if (str == null) {
            return 0;
        }
        int start = 0;
        // The returned index counts the skipped prefix, so for ": ABC公司;x" the result is 7, the
        // position of ';' in the original string.
        while (start < str.length() && (Character.isWhitespace(str.charAt(start)) || str.charAt(start) == ':')) {
            start++;
        }
        for (int i = start; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isWhitespace(c) || c == ';' || c == ',' || c == '；' || c == '，' || c == '。' || c == '.') {
                return i;
            }
        }
        // With no separator the name runs to the end and the full length is returned; null gives
        // 0.
        return str.length();
    }
}
