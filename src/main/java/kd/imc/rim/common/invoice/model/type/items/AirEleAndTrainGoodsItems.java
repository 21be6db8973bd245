package kd.imc.rim.common.invoice.model.type.items;

/**
 * 数电航空、铁路电子客票的商品明细行，字段同其他发票的商品明细。
 */
public class AirEleAndTrainGoodsItems extends GoodsItems {
}
