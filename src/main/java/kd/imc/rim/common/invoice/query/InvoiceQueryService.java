/*
 * Loads full invoice records for a tenant by serial number. It first queries the primary keys,
 * then loads the complete objects by those keys, using the entity's cached metadata.
 */
package kd.imc.rim.common.invoice.query;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按流水号加载发票记录（主表或票种实体）。
 */
public class InvoiceQueryService {

    /**
     * 租户下这些流水号的完整记录
     */
    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, String[] serialNos) {
        // The tenant and the serial-number list are combined as two conditions. A serial number
        // from another tenant matches nothing.
        QFilter[] filters = {new QFilter("tenant_no", "=", tenantNo), new QFilter("serial_no", "in", serialNos)};
        // Integer.MAX_VALUE as the limit and null as the order mean every matching key is
        // returned, in no defined order.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, null, Integer.MAX_VALUE);
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, List<String> serialNos) {
        return loadBySerialNo(entity, tenantNo, serialNos.toArray(new String[0]));
    }

    /**
     * Gives the same result as the List overload above, converting the list to an array and
     * delegating.
     */
    public static DynamicObject[] loadAllBySerialNo(String entity, String tenantNo, List<String> serialNos) {
        return loadBySerialNo(entity, tenantNo, serialNos.toArray(new String[0]));
    }
}
