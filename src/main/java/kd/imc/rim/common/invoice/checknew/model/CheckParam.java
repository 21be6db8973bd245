package kd.imc.rim.common.invoice.checknew.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * What an invoice is checked with at the tax service: code, number, type, date, the amount the type
 * is checked with (tax-exclusive, or the total for some types), the check code, the electronic
 * number and extra request values.
 */
public class CheckParam {

    private String invoiceCode;
    private String invoiceNo;
    private Long invoiceType;
    private Date invoiceDate;
    private BigDecimal checkAmount;
    private String checkCode;
    private String etaxInvoiceNo;
    private Map<String, Object> extMap;

    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, Date invoiceDate, BigDecimal checkAmount,
            String checkCode, String serialNo) {
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
        this.invoiceType = invoiceType;
        this.invoiceDate = invoiceDate;
        this.checkAmount = checkAmount;
        this.checkCode = checkCode;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public BigDecimal getCheckAmount() {
        return checkAmount;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }
}
