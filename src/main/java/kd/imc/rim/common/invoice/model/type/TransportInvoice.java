/*
 * Holds a coach or ship ticket after conversion from a recognition or check result, adding
 * passenger and ID number to the GeneralInvoice fields through plain getters and setters.
 */
package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 客运汽车票、轮船票：识别与查验结果转换成的发票实体，另含乘车人与证件号码。未标注的字段按同名键取值。
 */
public class TransportInvoice extends GeneralInvoice {

    private String passengerName;
    /**
     * Both recognition and check results may carry the ID number under customerIdentityNum or
     * customerIdNo.
     */
    @RecognitionConvert(keys = {"customerIdentityNum", "customerIdNo"})
    @CheckConvert(keys = {"customerIdentityNum", "customerIdNo"})
    private String customerIdentityNum;

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
    }
}
