/*
 * Creates platform distributed locks named "rim.lock." plus the 32-character MD5 hex of the
 * caller's key.
 */
package kd.imc.rim.common.utils;

import kd.bos.dlock.DLock;

/**
 * 分布式锁
 */
public class LockUtils {

    /**
     * 以key的MD5为锁名创建分布式锁，避免key过长
     */
    public static DLock createDLockByMd5(String key, String description) {
        // Equal keys give equal names and so contend for the same lock; a null key is hashed as
        // empty text.
        return DLock.create("rim.lock." + MD5.md5Hex(key), description);
    }
}
