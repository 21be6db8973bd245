/*
 * Uses the convert fields, with toll rows written through the goods field list.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 增值税电子普通发票（通行费）：代开信息，通行明细。
 */
public class TollSaveService extends TypeSaveService {

    public TollSaveService() {
        super(CONVERT_FIELDS, GOODS_FIELDS);
    }
}
