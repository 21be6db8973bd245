/*
 * Writes rim_invoice_log rows keyed by serial number and type. Each insert overload builds its
 * rows with newLog and saves them in one call. update rewrites the newest existing row for a
 * serial number and type, or inserts a row when none exists. newLog sets type, serial number,
 * creator and creation time. setValue fills the changeable fields that both paths share.
 */
package kd.imc.rim.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票操作日志（rim_invoice_log）：按流水号记录保存、认证、抵扣、农产品处理等操作的信息。
 */
public class InvoiceLog {

    private static final String ENTITY = "rim_invoice_log";

    public static void insert(String type, String serialNo, String info) {
        // Short form with no org, resource or collect type. org is left unset, and resource and
        // collect_type are set to null.
        insert(type, serialNo, info, null, null, null);
    }

    public static void insert(String type, List<String> serialNos, String info) {
        // All rows go to a single save call. An empty list still passes an empty array.
        List<DynamicObject> logs = new ArrayList<>(serialNos.size());
        for (String serialNo : serialNos) {
            logs.add(newLog(type, serialNo, info, null, null, null));
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * @param serialNoInfo 流水号与其日志信息
     */
    public static void insert(String type, Map<String, String> serialNoInfo) {
        List<DynamicObject> logs = new ArrayList<>(serialNoInfo.size());
        for (Map.Entry<String, String> entry : serialNoInfo.entrySet()) {
            logs.add(newLog(type, entry.getKey(), entry.getValue(), null, null, null));
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    public static void insert(String type, String serialNo, String info, Long orgId, String resource, String collectType) {
        SaveServiceHelper.save(new DynamicObject[]{newLog(type, serialNo, info, orgId, resource, collectType)});
    }

    /**
     * 更新该流水号同类型的最近一条日志，没有时新增
     */
    public static void update(String type, String serialNo, String info, Long orgId, String resource, String collectType) {
        DynamicObject[] logs = BusinessDataServiceHelper.load(ENTITY, "id,type,serial_no,info,org,resource,collect_type,createtime,modifytime",
                new QFilter[]{new QFilter("serial_no", "=", serialNo), new QFilter("type", "=", type)});
        DynamicObject log = null;
        for (DynamicObject obj : logs) {
            // Keeps the row with the latest createtime; on equal times, the first loaded row
            // stays. Each row needs a createtime, which newLog always sets.
            if (log == null || obj.getDate("createtime").after(log.getDate("createtime"))) {
                log = obj;
            }
        }
        // When no row exists, update falls back to a fresh insert, so a missing row never stops
        // the write.
        if (log == null) {
            insert(type, serialNo, info, orgId, resource, collectType);
            return;
        }
        // creator and createtime are kept. Only info, org (when given), resource, collect type and
        // modifytime change.
        setValue(log, info, orgId, resource, collectType);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private static DynamicObject newLog(String type, String serialNo, String info, Long orgId, String resource, String collectType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("type", type);
        log.set("serial_no", serialNo);
        log.set("creator", RequestContext.get().getUserId());
        log.set("createtime", new Date());
        setValue(log, info, orgId, resource, collectType);
        return log;
    }

    private static void setValue(DynamicObject log, String info, Long orgId, String resource, String collectType) {
        log.set("info", info);
        // A null orgId keeps the current org. A null resource or collectType, however, overwrites
        // the stored value with null.
        if (orgId != null) {
            log.set("org", orgId);
        }
        log.set("resource", resource);
        log.set("collect_type", collectType);
        log.set("modifytime", new Date());
    }
}
