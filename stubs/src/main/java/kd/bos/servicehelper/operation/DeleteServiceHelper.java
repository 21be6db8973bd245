// Stands in for the platform's delete service: removes entities, or entry rows, from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.get().delete(entityName, EntityStore.get().ids(entityName, filters, null, -1).toArray());
    }

    /** Deletes by id the entities of a main type, or the rows of an entry type. */
    public static int delete(IDataEntityType type, Object[] pks) {
        EntityType entityType = (EntityType) type;
        return entityType.getParent() == null ? EntityStore.get().delete(type.getName(), pks)
                : EntityStore.get().deleteEntryRows(entityType, pks);
    }
}
