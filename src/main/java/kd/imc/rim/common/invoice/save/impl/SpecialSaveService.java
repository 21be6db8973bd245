/*
 * Only the shared convert fields and goods items are configured.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 增值税专用发票（纸质、电子）：代开信息，商品明细。
 */
public class SpecialSaveService extends TypeSaveService {

    public SpecialSaveService() {
        super(CONVERT_FIELDS, GOODS_FIELDS);
    }
}
