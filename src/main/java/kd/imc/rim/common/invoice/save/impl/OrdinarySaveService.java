/*
 * Same setup as the digital invoices: convert fields and goods items. After the base rebuilds
 * items, travelerList is copied into travelerlist when the entity has that entry.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 增值税普通发票（纸质、电子、卷式）：代开信息，商品明细，旅客运输的出行人。
 */
public class OrdinarySaveService extends TypeSaveService {

    public OrdinarySaveService() {
        super(CONVERT_FIELDS, GOODS_FIELDS);
    }

    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceItemsValue(invoiceJson, dynamicObject);
        setEntryValue(invoiceJson, dynamicObject, "travelerList", "travelerlist", TRAVELER_FIELDS);
    }
}
