/*
 * Only the convert fields and goods item list are configured.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 二手车销售统一发票：代开信息，明细。
 */
public class UserCarSaveService extends TypeSaveService {

    public UserCarSaveService() {
        super(CONVERT_FIELDS, GOODS_FIELDS);
    }
}
