// Stands in for the platform's query service: flat rows of selected fields from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        return EntityStore.get().query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.get().query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !queryPrimaryKeys(entityName, filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return EntityStore.get().ids(entityName, filters, orderBy, top);
    }
}
