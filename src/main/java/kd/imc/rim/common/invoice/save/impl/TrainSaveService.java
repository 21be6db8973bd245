/*
 * Passenger fields plus business_type. The identity number is tried both from customerIdNo and
 * from its derived key.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 火车票：乘车人及证件号、业务类型（业务类型 2、4 不可抵扣）。
 */
public class TrainSaveService extends TypeSaveService {

    public TrainSaveService() {
        super(new String[]{"passenger_name", "customerIdNo:customer_identity_num", "customer_identity_num", "business_type"});
    }
}
