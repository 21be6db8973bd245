// Stand-in for the platform's array helpers; the work is commons-lang3's.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return org.apache.commons.lang3.ArrayUtils.isEmpty(array);
    }

    public static boolean isNotEmpty(Object[] array) {
        return org.apache.commons.lang3.ArrayUtils.isNotEmpty(array);
    }
}
