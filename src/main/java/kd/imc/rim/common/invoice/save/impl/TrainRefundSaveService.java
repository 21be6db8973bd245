package kd.imc.rim.common.invoice.save.impl;

/**
 * 火车票退票凭证：只有各票种共有的字段。
 */
public class TrainRefundSaveService extends TypeSaveService {
}
