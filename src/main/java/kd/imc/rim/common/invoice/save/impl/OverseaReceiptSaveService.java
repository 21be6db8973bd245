package kd.imc.rim.common.invoice.save.impl;

/**
 * 境外收据：只有各票种共有的字段。
 */
public class OverseaReceiptSaveService extends TypeSaveService {
}
