package kd.imc.rim.common.invoice.save.impl;

/**
 * 定额发票：只有各票种共有的字段。
 */
public class QuotaSaveService extends TypeSaveService {
}
