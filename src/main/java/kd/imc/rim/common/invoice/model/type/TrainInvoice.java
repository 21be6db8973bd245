/*
 * Holds a train ticket after conversion from a recognition or check result, adding passenger, ID
 * number and business type to the GeneralInvoice fields through plain getters and setters.
 */
package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 火车票：识别与查验结果转换成的发票实体，另含乘车人、证件号码与业务类型。未标注的字段按同名键取值。
 */
public class TrainInvoice extends GeneralInvoice {

    private String passengerName;
    /**
     * Both recognition and check results may carry the ID number under customerIdentityNum or
     * customerIdNo. The other two fields are read only from same-named keys.
     */
    @RecognitionConvert(keys = {"customerIdentityNum", "customerIdNo"})
    @CheckConvert(keys = {"customerIdentityNum", "customerIdNo"})
    private String customerIdentityNum;
    private String businessType;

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

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }
}
