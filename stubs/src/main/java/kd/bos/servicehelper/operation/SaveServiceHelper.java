// Stands in for the platform's save service: inserts or updates entities in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            EntityStore.get().save(object);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
