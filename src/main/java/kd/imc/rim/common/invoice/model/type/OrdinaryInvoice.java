/*
 * Holds an ordinary VAT invoice's values after conversion from a recognition or check result.
 * Getters and setters only read and write the fields. The annotations name the alternative keys
 * each converter reads, and NullValidate marks the fields that validation checks.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.annotation.TransportDeductionConvert;

/**
 * 增值税普通发票（纸质、电子、卷票）：识别与查验结果转换成的发票实体。未标注的字段按同名键取值。
 */
public class OrdinaryInvoice extends BaseTransportDeductionInvoice {

    @NullValidate
    private String invoiceCode;
    @NullValidate
    private String invoiceNo;
    /**
     * Recognition and check results may carry the date under invoiceDate or issueDate. Transport
     * deduction data carries it under the lowercase key invoicedate.
     */
    @NullValidate
    @RecognitionConvert(keys = {"invoiceDate", "issueDate"})
    @CheckConvert(keys = {"invoiceDate", "issueDate"})
    @TransportDeductionConvert(key = "invoicedate")
    private Date invoiceDate;
    @NullValidate
    private String checkCode;
    /**
     * Of the two amounts this class holds, only totalAmount has a transport deduction key,
     * totalamount. Unlike the code, number, date and check code above, it has no NullValidate
     * mark.
     */
    @TransportDeductionConvert(key = "totalamount")
    private BigDecimal totalAmount;
    /**
     * When a stored invoice is turned back into json, InvoiceConvertService writes the
     * electronic_no field under this same key.
     */
    private String etaxInvoiceNo;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }
}
