package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 机动车销售统一发票：识别与查验结果转换成的发票实体。未标注的字段按同名键取值。
 */
public class MotorInvoice {

    private Long invoiceType;
    @NullValidate
    private String invoiceCode;
    @NullValidate
    private String invoiceNo;
    @NullValidate
    @RecognitionConvert(keys = {"invoiceDate", "issueDate"})
    @CheckConvert(keys = {"invoiceDate", "issueDate"})
    private Date invoiceDate;
    private String checkCode;
    @NullValidate
    private BigDecimal invoiceAmount;
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount"})
    @CheckConvert(keys = {"totalTaxAmount", "taxAmount"})
    private BigDecimal totalTaxAmount;
    private BigDecimal totalAmount;
    private String salerName;
    private String salerTaxNo;
    private String buyerName;
    @RecognitionConvert(keys = {"buyerTaxNo", "purchaserUnifiedSocialCreditCode"})
    @CheckConvert(keys = {"buyerTaxNo", "purchaserUnifiedSocialCreditCode"})
    private String buyerTaxNo;
    private String remark;
    private String invoiceStatus;
    @CheckConvert(keys = {"proxyMark", "kjlx"})
    private String proxyMark;
    private String proxySalerTaxNo;
    private String proxySalerName;
    private String type;
    private JSONArray items;
    private String etaxInvoiceNo;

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

    public String getProxyMark() {
        return proxyMark;
    }

    public void setProxyMark(String proxyMark) {
        this.proxyMark = proxyMark;
    }

    public String getProxySalerTaxNo() {
        return proxySalerTaxNo;
    }

    public void setProxySalerTaxNo(String proxySalerTaxNo) {
        this.proxySalerTaxNo = proxySalerTaxNo;
    }

    public String getProxySalerName() {
        return proxySalerName;
    }

    public void setProxySalerName(String proxySalerName) {
        this.proxySalerName = proxySalerName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }
}
