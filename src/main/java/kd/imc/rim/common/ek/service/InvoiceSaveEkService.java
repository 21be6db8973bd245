/*
 * Hooks around invoice saving: beforeSave sees the main record, the type record and the source
 * JSON before they are saved, and afterSave sees the outcome; both do nothing by default.
 */
package kd.imc.rim.common.ek.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;

/**
 * 发票保存的二开扩展点：保存前可改写主表、明细对象，保存后收到保存结果。默认不做任何处理。
 */
public interface InvoiceSaveEkService {

    default void beforeSave(DynamicObject mainObject, DynamicObject invoiceObject, JSONObject invoiceJson) {
    }

    default void afterSave(InvoiceSaveResult saveResult) {
    }
}
