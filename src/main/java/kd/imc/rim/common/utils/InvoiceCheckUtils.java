/*
 * Masks personal ID numbers on invoice entities and JSON payloads, and builds a bill number from
 * invoice code plus number. Both masking entry points go through maskIDNumber, which hides a span
 * of characters just before the last four.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票的证件号脱敏与单据编号
 */
public class InvoiceCheckUtils {

    /**
     * 证件号脱敏位数
     */
    private static final int ID_MASK_LENGTH = 8;

    /**
     * 保留的末尾位数
     */
    private static final int ID_KEEP_SUFFIX = 4;

    /**
     * 票种实体中的个人证件号字段
     */
    private static final String[] ID_FIELDS = {"customer_identity_num", "customer_id_no"};

    /**
     * 实体中的个人证件号脱敏
     */
    public static void enIDNum(DynamicObject invoiceObject) {
        // Only fields that the object's type has, as CommonUtils reports, are touched, so invoice
        // types without either ID field are left as they are.
        for (String field : ID_FIELDS) {
            if (CommonUtils.dynamicObjectContainsProperty(invoiceObject, field)) {
                invoiceObject.set(field, maskIDNumber(invoiceObject.getString(field), ID_MASK_LENGTH));
            }
        }
    }

    /**
     * json中的证件号脱敏：末4位之前的length位替换为*
     */
    public static void encodeIDNumber(JSONObject json, String key, int length) {
        if (json != null && StringUtils.isNotEmpty(json.getString(key))) {
            json.put(key, maskIDNumber(json.getString(key), length));
        }
    }

    static String maskIDNumber(String idNumber, int length) {
        // A value already holding '*' is returned unchanged, so masking the same value twice does
        // not shift the masked span.
        if (StringUtils.isEmpty(idNumber) || idNumber.indexOf('*') >= 0) {
            return idNumber;
        }
        // For an 18-character ID and length 8, end is 14 and start is 6, so characters 6 to 13
        // become '*'. For a 5-character value only the first character is masked, and values of 4
        // or fewer characters stay as they are.
        int end = Math.max(idNumber.length() - ID_KEEP_SUFFIX, 0);
        int start = Math.max(end - length, 0);
        StringBuilder builder = new StringBuilder(idNumber);
        for (int i = start; i < end; i++) {
            builder.setCharAt(i, '*');
        }
        return builder.toString();
    }

    /**
     * 单据编号：发票代码+发票号码
     */
    public static String getBillNo(JSONObject invoiceJson) {
        if (invoiceJson == null) {
            return "";
        }
        // Missing parts count as empty, so an invoice with no code yields just its number.
        return StringUtils.trimToEmpty(invoiceJson.getString("invoiceCode")) + StringUtils.trimToEmpty(invoiceJson.getString("invoiceNo"));
    }
}
