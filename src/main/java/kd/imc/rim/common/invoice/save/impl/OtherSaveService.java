package kd.imc.rim.common.invoice.save.impl;

/**
 * 其他发票：只有各票种共有的字段。
 */
public class OtherSaveService extends TypeSaveService {
}
