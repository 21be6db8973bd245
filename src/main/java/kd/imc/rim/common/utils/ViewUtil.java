package kd.imc.rim.common.utils;

/**
 * 界面提示文本用的常量
 */
public class ViewUtil {

    /**
     * 提示信息的换行符
     */
    public static final String LINE_SEPARATOR = "\r\n";
}
