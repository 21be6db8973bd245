/*
 * Adds the ticket header fields. Item rows are read from goodsItems first, falling back to items
 * when that key is absent.
 */
package kd.imc.rim.common.invoice.save.impl;

/**
 * 数电铁路电子客票：乘车人及证件号、车次、出发到达站、乘车日期与时间、税率，商品明细（查验结果放在 goodsItems）。
 */
public class TrainEleSaveService extends TypeSaveService {

    public TrainEleSaveService() {
        super(new String[]{"passenger_name", "customer_identity_num", "train_num", "departure_station", "destination_station", "train_time", "departure_time", "tax_rate"}, GOODS_FIELDS, "goodsItems", "items");
    }
}
