/*
 * dynamicObjectToMap snapshots a record's plain fields as text. createDynamicObject wraps such a
 * snapshot in a new rim_invoice_his row tied to the record's entity name and primary key. Nothing
 * here saves, so the caller must persist the returned list. The stored content is whatever map is
 * passed, so a snapshot taken before edits records the old values.
 */
package kd.imc.rim.common.invoice.save.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 发票变更历史（rim_invoice_his）：保存发票时记下发票记录各版本的字段值。
 */
public class InvoiceHisSaveService {

    private static final String ENTITY = "rim_invoice_his";

    /**
     * 记录的字段值（分录除外）转为文本，引用字段取id，日期为 yyyy-MM-dd HH:mm:ss
     */
    public static Map<String, String> dynamicObjectToMap(DynamicObject dynamicObject) {
        Map<String, String> map = new HashMap<>();
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            Object value = dynamicObject.get(property.getName());
            // Entries (collections) are skipped, so changes to rows leave no trace in the content.
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            if (value instanceof DynamicObject) {
                // A reference is reduced to its primary key so that the JSON stays flat.
                value = ((DynamicObject) value).getPkValue();
            }
            map.put(property.getName(), DynamicObjectUtil.fieldToString(value, "yyyy-MM-dd HH:mm:ss"));
        }
        return map;
    }

    /**
     * 记录一个版本：把记录此时的字段值（dynamicObjectToMap 所得）存为一行历史，返回未保存的历史行
     */
    public static List<DynamicObject> createDynamicObject(Map<String, String> oldMap, DynamicObject dynamicObject) {
        DynamicObject his = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // serial_no is taken from the snapshot, not from the record, so a map without that key
        // leaves it null.
        his.set("serial_no", oldMap.get("serial_no"));
        his.set("entity", dynamicObject.getDataEntityType().getName());
        his.set("bill_id", dynamicObject.getPkValue());
        his.set("content", JSON.toJSONString(oldMap));
        his.set("modifier", RequestContext.get().getUserId());
        his.set("modifytime", new Date());
        List<DynamicObject> hisList = new ArrayList<>(1);
        hisList.add(his);
        return hisList;
    }
}
