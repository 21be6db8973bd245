/*
 * Only the shared convert fields and the goods item list are configured.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 机动车销售统一发票：代开信息，明细。
 */
public class MotorSaveService extends TypeSaveService {

    public MotorSaveService() {
        super(CONVERT_FIELDS, GOODS_FIELDS);
    }
}
