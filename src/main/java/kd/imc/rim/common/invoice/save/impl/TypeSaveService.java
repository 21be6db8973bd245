/*
 * setInvoiceFieldValue drives the save for one invoice type. After the base class, it writes the
 * invoice date, the shared fields and the subclass's fields. Then it handles seller type, the
 * original invoice for red types and tax-recorded status. Last, it calls setInvoiceItemsValue,
 * which subclasses extend to write more entries. Subclasses only choose field lists and item json
 * keys through the constructors. setFieldValues turns each list entry into a copy from a json key
 * to a field.
 */
package kd.imc.rim.common.invoice.save.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 各票种保存服务的公共部分：把票种发票json中主表之外的字段写到票种实体，商品明细写到分录 items。
 * 字段写成“json键:字段”，或只写字段（json键按 InvoiceConvertService.getJsonKey 由字段名得出）；
 * 实体未声明的字段、json中没有的键都跳过，已保存的值不被缺失的键清掉。
 */
abstract class TypeSaveService extends InvoiceSaveService {

    /** 各票种实体共有的字段，开票日期另按 setInvoiceDate 的规则写 */
    private static final String[] COMMON_FIELDS = {"invoice_amount", "total_tax_amount", "total_amount",
            "invoice_status", "check_code", "buyer_name", "buyer_tax_no", "saler_name", "saler_tax_no", "remark"};

    /** 查验、识别结果转换后带的代开信息与红蓝票标识 */
    protected static final String[] CONVERT_FIELDS = {"proxy_mark", "proxy_saler_tax_no", "proxy_saler_name", "type"};

    /** 商品明细行的字段 */
    protected static final String[] GOODS_FIELDS = {"goods_name", "spec_model", "unit", "num", "unit_price",
            "detail_amount", "tax_rate", "tax_amount", "zerotaxrate_flag", "discount_type"};

    /** 旅客运输出行人的字段 */
    protected static final String[] TRAVELER_FIELDS = {"traveler", "cardno", "travel_date", "departure", "destination",
            "seat_level", "transporttype"};

    /**
     * Header fields added by the subtype, in setFieldValues notation. They are written after
     * COMMON_FIELDS.
     */
    private final String[] fields;

    /**
     * Item field list. The one- and no-argument constructors leave it null, which makes
     * setInvoiceItemsValue do nothing.
     */
    private final String[] itemFields;

    /** 明细在json中的键，依次取第一个存在的 */
    private final String[] itemsKeys;

    TypeSaveService() {
        this(new String[0]);
    }

    TypeSaveService(String[] fields) {
        this(fields, null);
    }

    TypeSaveService(String[] fields, String[] itemFields, String... itemsKeys) {
        this.fields = fields;
        this.itemFields = itemFields;
        // An empty varargs array falls back to the single key items, so itemsKeys is never empty.
        // For example, TaxProofSaveService passes taxPaidProofItems, then items.
        this.itemsKeys = itemsKeys.length == 0 ? new String[]{"items"} : itemsKeys;
    }

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        // The date is written only when the json has it and the entity declares invoice_date, so
        // types without a date field skip this step.
        if (invoiceJson.get("invoiceDate") != null && CommonUtils.dynamicObjectContainsProperty(dynamicObject, "invoice_date")) {
            setInvoiceDate(invoiceJson.getDate("invoiceDate"), dynamicObject);
        }
        setFieldValues(invoiceJson, dynamicObject, COMMON_FIELDS);
        setFieldValues(invoiceJson, dynamicObject, fields);
        if (CommonUtils.dynamicObjectContainsProperty(dynamicObject, "saler_type")) {
            setSalerType(dynamicObject, invoiceJson);
        }
        // invoiceType is inherited state. This step runs only for types listed by
        // getRedInvoiceType whose entity has original_invoice_no.
        if (Arrays.asList(InputInvoiceTypeEnum.getRedInvoiceType()).contains(invoiceType)
                && CommonUtils.dynamicObjectContainsProperty(dynamicObject, "original_invoice_no")) {
            setOriginalInvoice(invoiceJson, dynamicObject);
        }
        setTaxRecordedStatus(dynamicObject, invoiceJson);
        // Items are written last. The call dispatches to any subclass override, so extra entries
        // such as travelers or goods_items are written here too.
        setInvoiceItemsValue(invoiceJson, dynamicObject);
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setMainFieldValue(invoiceJson, dynamicObject);
        // 主表的备注供红字发票找原蓝票
        DynamicObjectUtil.setDynamicObjectValue(dynamicObject, "remark", invoiceJson, "remark");
        setTaxRecordedStatus(dynamicObject, invoiceJson);
    }

    /**
     * 按json重写明细分录；json没有明细时保留已存的明细。税局未给商品编码时沿用已存同名商品的编码，
     * 非直接验真票种沿用已存的行匹配状态，“合计”“详见清单”之类的行不保存。
     */
    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        JSONArray itemsJson = null;
        // Takes the first key whose array is present. For example, with keys goodsItems then items
        // and only items present, items is read.
        for (int i = 0; itemsJson == null && i < itemsKeys.length; i++) {
            itemsJson = invoiceJson.getJSONArray(itemsKeys[i]);
        }
        if (itemFields == null || itemsJson == null) {
            return;
        }
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
        // 航段等非商品的明细没有商品编码、行匹配状态
        DynamicObject row = items.addNew();
        boolean hasGoodsCode = CommonUtils.dynamicObjectContainsProperty(row, "goods_code");
        boolean hasLineMatch = CommonUtils.dynamicObjectContainsProperty(row, "line_match_status");
        items.remove(row);
        // Both maps are built from the stored rows, so they must be built before items.clear()
        // wipes those rows.
        Map<String, String> goodsCodeMap = hasGoodsCode ? getGoodsCodeMap(items) : new HashMap<>(0);
        Map<Integer, String> lineMatchStatusMap = hasLineMatch ? getLineMatchStatusMap(items, invoiceType) : new HashMap<>(0);
        items.clear();
        for (int i = 0; i < itemsJson.size(); i++) {
            JSONObject itemJson = itemsJson.getJSONObject(i);
            // Null rows and rows that ignoreGoodsName rejects are skipped, so the saved row count
            // can be smaller than the json array.
            if (itemJson == null || ignoreGoodsName(itemJson.getString("goodsName"), getObject(itemJson, "num", BigDecimal.class),
                    itemJson.getString("unit"), getObject(itemJson, "unitPrice", BigDecimal.class))) {
                continue;
            }
            DynamicObject item = items.addNew();
            setFieldValues(itemJson, item, itemFields);
            if (hasGoodsCode) {
                setGoodsCode(item, goodsCodeMap, itemJson);
            }
            if (hasLineMatch) {
                // The new row's seq is the key for the status taken from the old rows.
                setLineMatchStatus(item, lineMatchStatusMap, invoiceType, item.getInt("seq"));
            }
        }
    }

    /**
     * 写分录：json中该键的每一行写成分录的一行；json没有该键时保留已存的行
     */
    protected void setEntryValue(JSONObject invoiceJson, DynamicObject dynamicObject, String jsonKey, String entry,
            String... entryFields) {
        JSONArray rows = invoiceJson.getJSONArray(jsonKey);
        if (rows == null || !CommonUtils.dynamicObjectContainsProperty(dynamicObject, entry)) {
            return;
        }
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(entry);
        // The entry is rebuilt from scratch. Old rows are dropped only when the json has the key,
        // and an empty array leaves the entry empty.
        collection.clear();
        for (int i = 0; i < rows.size(); i++) {
            setFieldValues(rows.getJSONObject(i), collection.addNew(), entryFields);
        }
    }

    protected static void setFieldValues(JSONObject json, DynamicObject dynamicObject, String... fields) {
        for (String field : fields) {
            int index = field.indexOf(':');
            // index > 0 requires a non-empty json key before the colon. For example,
            // "buyerName:dept_name" copies json buyerName into dept_name. A leading colon falls to
            // the else branch, which treats the whole string as the field.
            if (index > 0) {
                DynamicObjectUtil.setDynamicObjectValue(dynamicObject, field.substring(index + 1), json, field.substring(0, index));
            } else {
                DynamicObjectUtil.setDynamicObjectValue(dynamicObject, field, json, InvoiceConvertService.getJsonKey(field));
            }
        }
    }
}
