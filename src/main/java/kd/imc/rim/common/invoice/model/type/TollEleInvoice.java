/*
 * Holds a fully digital toll invoice after conversion from a recognition or check result, through
 * plain getters and setters. It has no invoice code or check code, so the invoice number, date and
 * total amount carry the NullValidate marks.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 数电通行费发票：识别与查验结果转换成的发票实体。未标注的字段按同名键取值。
 */
public class TollEleInvoice extends BaseVatInvoice {

    @NullValidate
    private String invoiceNo;
    /**
     * The date may arrive under invoiceDate or issueDate in both recognition and check results.
     */
    @NullValidate
    @RecognitionConvert(keys = {"invoiceDate", "issueDate"})
    @CheckConvert(keys = {"invoiceDate", "issueDate"})
    private Date invoiceDate;
    private BigDecimal invoiceAmount;
    /**
     * Here the tax-inclusive total is marked with NullValidate. The pre-tax invoiceAmount above is
     * not, which is the reverse of SpecialInvoice.
     */
    @NullValidate
    private BigDecimal totalAmount;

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

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
