/*
 * Uses the shared convert fields and goods items with no extra steps.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 数电机动车销售统一发票：代开信息，明细。
 */
public class MotorEleSaveService extends TypeSaveService {

    public MotorEleSaveService() {
        super(CONVERT_FIELDS, GOODS_FIELDS);
    }
}
