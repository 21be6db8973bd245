// Stands in for the platform's base data service: which records of a base data entity an org may use.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /**
     * A filter on the given field to the ids of the records that the org may use: those it created,
     * and those with no creating org, which every org shares. An entity with no "createorg" shares all.
     */
    public static QFilter getBaseDataProFilter(String entityName, Long orgId, String field) {
        QFilter[] filters = null;
        if (EntityMetadataCache.getDataEntityType(entityName).findField("createorg") != null) {
            filters = new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null)).toArray();
        }
        return new QFilter(field, "in", EntityStore.get().ids(entityName, filters, null, -1));
    }
}
