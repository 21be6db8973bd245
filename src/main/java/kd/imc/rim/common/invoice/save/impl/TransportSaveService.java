/*
 * Passenger fields only. The identity number is read from customerIdNo and from its derived key.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 客运汽车票、轮船票：乘客及证件号。
 */
public class TransportSaveService extends TypeSaveService {

    public TransportSaveService() {
        super(new String[]{"passenger_name", "customerIdNo:customer_identity_num", "customer_identity_num"});
    }
}
