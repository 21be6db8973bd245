/*
 * Extends GeneralInvoice with payer and invoicing party names and codes, four plain String fields
 * without conversion or non-null annotations.
 */
package kd.imc.rim.common.invoice.model.type;

/**
 * 财政票据：识别与查验结果转换成的发票实体，另含交款人、开票单位的名称与代码。未标注的字段按同名键取值。
 */
public class FinancialInvoice extends GeneralInvoice {

    /**
     * Name and code pairs are independent; setting a name leaves its code unchanged and nothing
     * checks they match.
     */
    private String payerPartyName;
    private String payerPartyCode;
    private String invoicingPartyName;
    private String invoicingPartyCode;

    public String getPayerPartyName() {
        return payerPartyName;
    }

    public void setPayerPartyName(String payerPartyName) {
        this.payerPartyName = payerPartyName;
    }

    public String getPayerPartyCode() {
        return payerPartyCode;
    }

    public void setPayerPartyCode(String payerPartyCode) {
        this.payerPartyCode = payerPartyCode;
    }

    public String getInvoicingPartyName() {
        return invoicingPartyName;
    }

    public void setInvoicingPartyName(String invoicingPartyName) {
        this.invoicingPartyName = invoicingPartyName;
    }

    public String getInvoicingPartyCode() {
        return invoicingPartyCode;
    }

    public void setInvoicingPartyCode(String invoicingPartyCode) {
        this.invoicingPartyCode = invoicingPartyCode;
    }
}
