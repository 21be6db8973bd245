// Stand-in for the platform's object helpers; the work is commons-lang3's.
package kd.bos.dataentity.utils;

public class ObjectUtils {

    /** Null, an empty text, collection, map or array is empty. */
    public static boolean isEmpty(Object o) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(o);
    }
}
