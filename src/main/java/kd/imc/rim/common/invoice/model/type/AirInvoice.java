/*
 * Extends GeneralInvoice with passenger name, identity number and international flag; only the
 * identity number carries conversion annotations.
 */
package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 航空运输电子客票行程单：识别与查验结果转换成的发票实体，另含旅客、证件号码与国内国际标识，航段在 items。未标注的字段按同名键取值。
 */
public class AirInvoice extends GeneralInvoice {

    private String customerName;
    /**
     * Recognition and check results list the same two keys, the field's own name first and
     * customerIdNo second.
     */
    @RecognitionConvert(keys = {"customerIdentityNum", "customerIdNo"})
    @CheckConvert(keys = {"customerIdentityNum", "customerIdNo"})
    private String customerIdentityNum;
    /**
     * Held as a String, not a boolean, so this type fixes no value set.
     */
    private String internationalFlag;

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
    }

    public String getInternationalFlag() {
        return internationalFlag;
    }

    public void setInternationalFlag(String internationalFlag) {
        this.internationalFlag = internationalFlag;
    }
}
