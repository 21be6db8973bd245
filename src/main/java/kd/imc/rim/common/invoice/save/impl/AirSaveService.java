/*
 * customer_identity_num is listed twice, so it is filled both from customerIdNo and from its own
 * derived json key.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 航空运输电子客票行程单：旅客及证件号、国内国际标识。
 */
public class AirSaveService extends TypeSaveService {

    public AirSaveService() {
        super(new String[]{"customer_name", "customerIdNo:customer_identity_num", "customer_identity_num", "international_flag"});
    }
}
