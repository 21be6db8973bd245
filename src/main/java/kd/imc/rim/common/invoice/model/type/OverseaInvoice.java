/*
 * Holds an overseas invoice built from a recognition result. It adds five tax rates, kept as text,
 * and a JSON array of references to original invoices to the fields shared with general invoices,
 * as plain properties without checks.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

/**
 * 境外发票：识别结果转换成的发票实体，另含五档税率与原发票引用。未标注的字段按同名键取值。
 */
public class OverseaInvoice extends GeneralInvoice {

    /**
     * Recognition stores rates as decimal text: in the tests "13%" becomes "0.13" and an
     * unreadable "abc" becomes "0".
     */
    private String taxRate1;
    private String taxRate2;
    private String taxRate3;
    private String taxRate4;
    private String taxRate5;
    /**
     * Holds the recognised array as given; ['R1'] yields one entry.
     */
    private JSONArray originalInvoiceReferences;

    public String getTaxRate1() {
        return taxRate1;
    }

    public void setTaxRate1(String taxRate1) {
        this.taxRate1 = taxRate1;
    }

    public String getTaxRate2() {
        return taxRate2;
    }

    public void setTaxRate2(String taxRate2) {
        this.taxRate2 = taxRate2;
    }

    public String getTaxRate3() {
        return taxRate3;
    }

    public void setTaxRate3(String taxRate3) {
        this.taxRate3 = taxRate3;
    }

    public String getTaxRate4() {
        return taxRate4;
    }

    public void setTaxRate4(String taxRate4) {
        this.taxRate4 = taxRate4;
    }

    public String getTaxRate5() {
        return taxRate5;
    }

    public void setTaxRate5(String taxRate5) {
        this.taxRate5 = taxRate5;
    }

    public JSONArray getOriginalInvoiceReferences() {
        return originalInvoiceReferences;
    }

    public void setOriginalInvoiceReferences(JSONArray originalInvoiceReferences) {
        this.originalInvoiceReferences = originalInvoiceReferences;
    }
}
