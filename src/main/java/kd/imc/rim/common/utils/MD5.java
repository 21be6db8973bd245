/*
 * Computes an MD5 hex digest of text, treating null as empty text so that callers such as
 * LockUtils get no exception for a null key.
 */
package kd.imc.rim.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5摘要
 */
public class MD5 {

    /**
     * UTF-8文本的MD5，32位小写十六进制
     */
    public static String md5Hex(String text) {
        return DigestUtils.md5Hex(text == null ? "" : text);
    }
}
