/*
 * Builds request ids from random UUIDs, and batch numbers from a prefix, the current time to the
 * millisecond and six random digits.
 */
package kd.imc.rim.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 流水号、批次号、请求号生成
 */
public class UUID {

    /**
     * 标准格式的随机UUID
     */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString();
    }

    /**
     * 去掉分隔符的32位随机UUID
     */
    public static String randomUUIDZero() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 请求号
     */
    public static String getReqid() {
        return randomUUIDZero();
    }

    /**
     * 批次号：前缀+时间+随机数
     */
    public static String getBatchNo(String prefix) {
        // A null prefix counts as empty. After the prefix come 17 time digits and a zero-padded
        // number from 000000 to 999999, so 23 characters follow the prefix.
        return (prefix == null ? "" : prefix) + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                + String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
    }

    /**
     * 按税号生成的批次号
     */
    public static String getBatchNoByTaxNo(String taxNo) {
        return getBatchNo(taxNo);
    }
}
