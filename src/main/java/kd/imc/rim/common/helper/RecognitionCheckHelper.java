/*
 * Reads the goods lines of a check or recognition result to decide whether an invoice uses a sales
 * list. markSaleListByCheckResult writes its flag into the JSON itself, while
 * dealInvoiceAttachRelation stores on the saved rim_invoice whether real list lines arrived. Both
 * methods test goodsName against the same mark.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 识别、查验结果中的销货清单处理
 */
public class RecognitionCheckHelper {

    /**
     * 票面商品行中代替明细的"详见销货清单"字样
     */
    private static final String SALE_LIST_MARK = "销货清单";

    /**
     * 按查验结果标记是否为销货清单发票(isSaleListInvoice)：商品行有"详见销货清单"时为1
     */
    public static void markSaleListByCheckResult(JSONObject invoiceJson) {
        if (invoiceJson == null) {
            return;
        }
        JSONArray items = invoiceJson.getJSONArray("items");
        boolean saleList = false;
        if (items != null) {
            // The !saleList condition ends the loop at the first line that carries the mark.
            for (int i = 0; i < items.size() && !saleList; i++) {
                JSONObject item = items.getJSONObject(i);
                saleList = item != null && StringUtils.trimToEmpty(item.getString("goodsName")).contains(SALE_LIST_MARK);
            }
        }
        // The flag is written even when there are no items, as "0".
        invoiceJson.put("isSaleListInvoice", saleList ? "1" : "0");
    }

    /**
     * 销货清单发票与其清单明细的关系：查验结果带有清单的商品明细时，发票的清单已完整(salelist_complete为1)，否则为0
     */
    public void dealInvoiceAttachRelation(JSONObject invoiceJson) {
        String serialNo = invoiceJson == null ? null : invoiceJson.getString("serialNo");
        // Nothing happens without a serial number, or when no invoice with that number exists.
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        DynamicObject invoice = CommonUtils.loadSingle("rim_invoice", new QFilter("serial_no", "=", serialNo).toArray());
        if (invoice == null) {
            return;
        }
        invoice.set("salelist_complete", hasListItems(invoiceJson.getJSONArray("items")) ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[]{invoice});
    }

    private static boolean hasListItems(JSONArray items) {
        if (items == null) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String goodsName = item == null ? "" : StringUtils.trimToEmpty(item.getString("goodsName"));
            // Returns true at the first non-blank goodsName without the mark; e.g. lines
            // "(详见销货清单)" and "steel" give true, while the mark line alone gives false.
            if (!goodsName.isEmpty() && !goodsName.contains(SALE_LIST_MARK)) {
                return true;
            }
        }
        return false;
    }
}
