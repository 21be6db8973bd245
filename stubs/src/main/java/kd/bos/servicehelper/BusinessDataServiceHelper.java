// Stands in for the platform's business data service: whole entities loaded from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = EntityStore.get().find(type.getName(), pk);
            if (object != null) {
                found.add(object);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** The objects that meet the filters, whole; the selected properties only check the names. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        EntityStore.get().query(entityName, selectProperties, filters, null, 1);
        List<Object> ids = EntityStore.get().ids(entityName, filters, null, -1);
        return load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.get().find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(load(entityName, "id", filters));
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(load(entityName, selectProperties, filters));
    }

    /**
     * No cache is kept here: every call reads the store exactly as loadSingle does, whereas the
     * platform's version may answer from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    private static DynamicObject first(DynamicObject[] objects) {
        return objects.length == 0 ? null : objects[0];
    }
}
