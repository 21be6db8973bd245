// Stand-in for the platform's string helpers (kd.bos.util): those of kd.bos.dataentity.utils, and
// isNumeric; the work is commons-lang3's.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    public static boolean isNumeric(String s) {
        return org.apache.commons.lang3.StringUtils.isNumeric(s);
    }
}
