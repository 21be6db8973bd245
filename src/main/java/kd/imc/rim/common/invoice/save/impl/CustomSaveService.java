/*
 * The json buyer keys are written into dept_name and dept_tax_no. The last two fields use derived
 * json keys.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 海关缴款书：缴款单位及税号（dept_name、dept_tax_no）、报关单号、税种（进口关税、消费税不抵扣）。
 */
public class CustomSaveService extends TypeSaveService {

    public CustomSaveService() {
        super(new String[]{"buyerName:dept_name", "buyerTaxNo:dept_tax_no", "custom_declaration_no", "subject"});
    }
}
