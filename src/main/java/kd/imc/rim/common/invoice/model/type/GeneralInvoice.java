/*
 * Root entity with no superclass: plain fields, getters and setters, and annotations naming
 * alternate recognition and check keys and transport-deduction variables. AirInvoice,
 * CustomInvoice and FinancialInvoice extend it; unlike the two base classes, it carries
 * invoiceCode, invoiceNo, invoiceDate, checkCode and totalAmount itself, none marked
 * @NullValidate.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.annotation.TransportDeductionConvert;

/**
 * 通用机打、定额、出租车、过路过桥费、完税证明、其他发票等没有专属字段的票种：识别与查验结果转换成的发票实体，
 * 也是火车票、航空行程单、客运汽车票、境外发票、海关缴款书、财政票据、代扣代缴完税凭证的父类。未标注的字段按同名键取值。
 */
public class GeneralInvoice {

    /**
     * Boxed types throughout, so every unset field reads null, including invoiceType and the
     * amounts.
     */
    private Long invoiceType;
    private String invoiceCode;
    private String invoiceNo;
    /**
     * Either invoiceDate or issueDate may supply the value, for recognition and check results
     * alike; the script name is invoicedate.
     */
    @RecognitionConvert(keys = {"invoiceDate", "issueDate"})
    @CheckConvert(keys = {"invoiceDate", "issueDate"})
    @TransportDeductionConvert(key = "invoicedate")
    private Date invoiceDate;
    private String checkCode;
    /**
     * Three amounts live side by side; only totalTaxAmount has alternate keys and only totalAmount
     * a transport key, and nothing checks invoiceAmount plus totalTaxAmount against totalAmount.
     */
    private BigDecimal invoiceAmount;
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount"})
    @CheckConvert(keys = {"totalTaxAmount", "taxAmount"})
    private BigDecimal totalTaxAmount;
    @TransportDeductionConvert(key = "totalamount")
    private BigDecimal totalAmount;
    /**
     * Buyer and seller names map to script variables buyername and salername; salerTaxNo gets
     * none.
     */
    @TransportDeductionConvert(key = "salername")
    private String salerName;
    private String salerTaxNo;
    @TransportDeductionConvert(key = "buyername")
    private String buyerName;
    /**
     * Second key purchaserUnifiedSocialCreditCode serves both result kinds; buyertaxno is the
     * script name.
     */
    @RecognitionConvert(keys = {"buyerTaxNo", "purchaserUnifiedSocialCreditCode"})
    @CheckConvert(keys = {"buyerTaxNo", "purchaserUnifiedSocialCreditCode"})
    @TransportDeductionConvert(key = "buyertaxno")
    private String buyerTaxNo;
    @TransportDeductionConvert(key = "remark")
    private String remark;
    /**
     * invoiceStatus is a free String with no annotation, so any text may be stored.
     */
    private String invoiceStatus;
    /**
     * items is kept by reference: the setter stores the caller's array and the getter returns it
     * unchanged.
     */
    private JSONArray items;

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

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

    /**
     * Date values are stored by reference too, so later edits by the caller show through.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }
}
