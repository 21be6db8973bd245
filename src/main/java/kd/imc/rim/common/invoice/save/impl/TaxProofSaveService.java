/*
 * No extra header fields. Item rows are read from taxPaidProofItems, falling back to items.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 完税证明：明细（识别结果放在 taxPaidProofItems）。
 */
public class TaxProofSaveService extends TypeSaveService {

    public TaxProofSaveService() {
        super(new String[0], GOODS_FIELDS, "taxPaidProofItems", "items");
    }
}
