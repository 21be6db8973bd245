/*
 * The constructor lists passenger, fare, fee and flight fields for the header, and flight fields
 * for the items entry. The two overrides run after the shared base steps. One adds a derived net
 * amount and the other writes a second goods entry.
 */
package kd.imc.rim.common.invoice.save.impl;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.utils.CommonUtils;

/**
 * 数电航空运输电子客票行程单：旅客及证件号、票价与各项税费、航段信息，航段明细与商品明细。
 * 没有不含税金额时按价税合计减税额计算，主表的金额随后取自这里。
 */
public class AirEleSaveService extends TypeSaveService {

    public AirEleSaveService() {
        super(new String[]{"customer_name", "customer_identity_num", "issuing_status",
                "ticket_price", "fuel_surcharge", "airport_construction_fee", "tax_rate", "place_of_departure",
                "destination", "carrier", "flight_num", "carrier_date", "air_time"},
                new String[]{"place_of_departure", "destination", "carrier", "flight_num", "carrier_date", "air_time"});
    }

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        // invoice_amount is filled only when the json lacks invoiceAmount but has totalAmount. For
        // example, totalAmount 1100 with tax 100 stores 1000. With no tax value, the total itself
        // is stored. This runs after super, so the derived value is the last one written.
        if (invoiceJson.get("invoiceAmount") == null && invoiceJson.get("totalAmount") != null) {
            BigDecimal taxAmount = CommonUtils.getJsonValue(invoiceJson, BigDecimal.class, "taxAmount", "totalTaxAmount");
            BigDecimal totalAmount = getObject(invoiceJson, "totalAmount", BigDecimal.class);
            dynamicObject.set("invoice_amount", taxAmount == null ? totalAmount : totalAmount.subtract(taxAmount));
        }
    }

    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceItemsValue(invoiceJson, dynamicObject);
        // The base writes the flight rows to items. This step also copies goodsItems into the
        // goods_items entry using the goods fields. If the entity has no goods_items, nothing
        // happens.
        setEntryValue(invoiceJson, dynamicObject, "goodsItems", "goods_items", GOODS_FIELDS);
    }
}
