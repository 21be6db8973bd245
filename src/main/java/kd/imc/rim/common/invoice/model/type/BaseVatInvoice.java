/*
 * Superclass of MotorInvoice holding shared fields and conversion annotations, with no logic.
 * Compared with BaseTransportDeductionInvoice it has no invoiceAmount, travelerList or
 * TransportDeductionConvert marks; MotorInvoice adds invoice code, number, date, check code and
 * amounts itself.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 增值税专用发票、机动车、二手车、通行费与数电通行费发票实体共有且注解相同的字段。
 * ConvertFieldUtil 只读实体自身与直接父类的字段，父类字段不带 @NullValidate，非空校验仍由各子类自己声明。
 */
public class BaseVatInvoice {

    /**
     * invoiceType and totalTaxAmount are boxed, so unset values read as null, not zero.
     */
    private Long invoiceType;
    /**
     * Recognition and check keys match: totalTaxAmount, then taxAmount.
     */
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount"})
    @CheckConvert(keys = {"totalTaxAmount", "taxAmount"})
    private BigDecimal totalTaxAmount;
    /**
     * Seller and buyer names and the seller tax number carry no annotations.
     */
    private String salerName;
    private String salerTaxNo;
    private String buyerName;
    /**
     * Alternate key purchaserUnifiedSocialCreditCode is listed second for both result kinds.
     */
    @RecognitionConvert(keys = {"buyerTaxNo", "purchaserUnifiedSocialCreditCode"})
    @CheckConvert(keys = {"buyerTaxNo", "purchaserUnifiedSocialCreditCode"})
    private String buyerTaxNo;
    private String remark;
    private String invoiceStatus;
    /**
     * Check results may supply proxyMark under proxyMark or kjlx; no recognition keys are
     * declared.
     */
    @CheckConvert(keys = {"proxyMark", "kjlx"})
    private String proxyMark;
    /**
     * proxySalerTaxNo and proxySalerName are plain fields beside proxyMark; nothing here ties
     * their values to it.
     */
    private String proxySalerTaxNo;
    private String proxySalerName;
    private String type;
    /**
     * The JSONArray is stored and returned by reference, so edits through either end change the
     * entity's items.
     */
    private JSONArray items;

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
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
}
