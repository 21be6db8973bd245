/*
 * Uses the shared convert fields and goods items with no extra steps.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 数电二手车销售统一发票：代开信息，明细。
 */
public class UsedCarEleSaveService extends TypeSaveService {

    public UsedCarEleSaveService() {
        super(CONVERT_FIELDS, GOODS_FIELDS);
    }
}
