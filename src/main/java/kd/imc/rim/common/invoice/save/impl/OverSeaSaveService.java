/*
 * Only the five rate fields are added, and their json keys come from getJsonKey.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 境外发票：各税率（taxRate1 至 taxRate5）。
 */
public class OverSeaSaveService extends TypeSaveService {

    public OverSeaSaveService() {
        super(new String[]{"tax_rate1", "tax_rate2", "tax_rate3", "tax_rate4", "tax_rate5"});
    }
}
