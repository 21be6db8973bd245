/*
 * Fiscal receipts name their parties differently, so each mapping gives an explicit json key
 * instead of a derived one.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 财政票据：交款人、开票单位写作购方、销方。
 */
public class FinancialSaveService extends TypeSaveService {

    public FinancialSaveService() {
        super(new String[]{"payerPartyName:buyer_name", "payerPartyCode:buyer_tax_no", "invoicingPartyName:saler_name", "invoicingPartyCode:saler_tax_no"});
    }
}
