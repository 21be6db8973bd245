/*
 * Converts a List into the array that SaveServiceHelper.save takes.
 */
package kd.imc.rim.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 批量保存实体数据
 */
public class ImcSaveServiceHelper {

    /**
     * 保存数据，空列表不处理
     */
    public static Object[] save(List<DynamicObject> objects) {
        // Null or empty input returns an empty array without calling the save service.
        if (objects == null || objects.isEmpty()) {
            return new Object[0];
        }
        return SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }
}
