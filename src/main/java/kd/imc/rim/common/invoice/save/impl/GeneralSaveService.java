package kd.imc.rim.common.invoice.save.impl;

/**
 * 通用机打发票（纸质、电子）及过路过桥费发票：只有各票种共有的字段。
 */
public class GeneralSaveService extends TypeSaveService {
}
