/*
 * A plain mutable holder for the outcome of one invoice save. The saving code fills it through the
 * setters, and callers read it back through the getters. It has no logic and checks nothing. Each
 * setter overwrites its field, so the last call wins, and a field that is never set keeps its Java
 * default.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;

/**
 * What saving an invoice gives back: the stored records' ids and serial numbers, the type and
 * entity, whether the invoice was new, and how it was saved.
 */
public class InvoiceSaveResult {

    private String saveMethod;
    private String invoiceUniqueKey;
    /**
     * This field is primitive, so it reads false until setNewFlag is called. "Not set" cannot be
     * told apart from "not new".
     */
    private boolean newFlag;
    private String invoiceEntity;
    /**
     * This field is a boxed Long, so getInvoiceType returns null when no type was set. Unboxing
     * that null into a long would throw.
     */
    private Long invoiceType;
    private String serialNo;
    private String awsSerialNo;
    /**
     * The three id fields are typed Object, so each keeps whatever key type the caller stores, and
     * a reader must cast it.
     */
    private Object invoiceId;
    private Object mainId;
    private Object unCheckId;
    private String tenantNo;
    private String invoiceInfo;
    private JSONObject invoiceJson;
    /**
     * Unlike newFlag, this is a boxed Boolean, so it has three states: unset (null), true and
     * false.
     */
    private Boolean returnDBFlag;

    public void setSaveMethod(String saveMethod) {
        this.saveMethod = saveMethod;
    }

    public void setInvoiceUniqueKey(String invoiceUniqueKey) {
        this.invoiceUniqueKey = invoiceUniqueKey;
    }

    public boolean isNewFlag() {
        return newFlag;
    }

    public void setNewFlag(boolean newFlag) {
        this.newFlag = newFlag;
    }

    public String getInvoiceEntity() {
        return invoiceEntity;
    }

    public void setInvoiceEntity(String invoiceEntity) {
        this.invoiceEntity = invoiceEntity;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setAwsSerialNo(String awsSerialNo) {
        this.awsSerialNo = awsSerialNo;
    }

    public Object getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Object invoiceId) {
        this.invoiceId = invoiceId;
    }

    public Object getMainId() {
        return mainId;
    }

    public void setMainId(Object mainId) {
        this.mainId = mainId;
    }

    public Object getUnCheckId() {
        return unCheckId;
    }

    public void setUnCheckId(Object unCheckId) {
        this.unCheckId = unCheckId;
    }

    public void setTenantNo(String tenantNo) {
        this.tenantNo = tenantNo;
    }

    public void setInvoiceInfo(String invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public void setInvoiceJson(JSONObject invoiceJson) {
        this.invoiceJson = invoiceJson;
    }

    public void setReturnDBFlag(Boolean returnDBFlag) {
        this.returnDBFlag = returnDBFlag;
    }
}
