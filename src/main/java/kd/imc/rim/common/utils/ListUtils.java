/*
 * Splits a list into consecutive fixed-size chunks; null, empty or non-positive size gives an
 * empty result rather than an error.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 集合工具类
 */
public class ListUtils {

    /**
     * 按每组size个拆分，最后一组可能不足size个
     */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> lists = new ArrayList<>();
        if (list == null || list.isEmpty() || size <= 0) {
            return lists;
        }
        for (int i = 0; i < list.size(); i += size) {
            // Each chunk is copied out of the subList view, so later changes to the source do not
            // reach the result; 5 items with size 2 give chunks of 2, 2 and 1.
            lists.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return lists;
    }
}
