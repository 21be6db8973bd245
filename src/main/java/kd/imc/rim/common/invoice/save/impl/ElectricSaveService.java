/*
 * Digital VAT invoices get the convert and goods field lists. After the base rebuilds items, the
 * override also copies travelerList into the travelerlist entry, if the entity declares it.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数电发票（普票、专票、通行费）：代开信息，商品明细，旅客运输的出行人。
 */
public class ElectricSaveService extends TypeSaveService {

    public ElectricSaveService() {
        super(CONVERT_FIELDS, GOODS_FIELDS);
    }

    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceItemsValue(invoiceJson, dynamicObject);
        setEntryValue(invoiceJson, dynamicObject, "travelerList", "travelerlist", TRAVELER_FIELDS);
    }
}
