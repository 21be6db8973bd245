package kd.imc.rim.common.invoice.save.impl;

/**
 * 出租车票：只有各票种共有的字段。
 */
public class TaxiSaveService extends TypeSaveService {
}
