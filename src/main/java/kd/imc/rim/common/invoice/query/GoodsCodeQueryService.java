/*
 * Finds a stored goods code for a goods name. It first works out which VAT invoice type entities
 * have an items entry with a goods_code field. It then queries those entities in turn for a line
 * with the same name and a non-empty code, and returns the first one found.
 */
package kd.imc.rim.common.invoice.query;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.CommonUtils;

/**
 * 商品编码：税局未给编码时，取已保存的增值税发票中同名商品行的编码。
 */
public class GoodsCodeQueryService {

    /**
     * 同名商品已保存的编码，没有时为null
     */
    public static String getGoodsCodeByName(String goodsName) {
        // A null or empty name returns null before any metadata or database work is done.
        if (StringUtils.isEmpty(goodsName)) {
            return null;
        }
        // A LinkedHashSet keeps the order of the VAT types, which is also the order of the
        // queries. It also drops an entity that several types share, so that entity is queried
        // only once.
        Set<String> entities = new LinkedHashSet<>();
        for (Long type : InputInvoiceTypeEnum.getVatTypes()) {
            String entity = InputInvoiceTypeEnum.getEntity(type);
            // 只查明细为商品行的票种实体
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject(entity);
            // Whether the fields exist is tested on a blank object and a blank new items row. No
            // data is read. An entity without items, or whose rows have no goods_code, is skipped.
            if (CommonUtils.dynamicObjectContainsProperty(invoice, "items")
                    && CommonUtils.dynamicObjectContainsProperty(invoice.getDynamicObjectCollection("items").addNew(), "goods_code")) {
                entities.add(entity);
            }
        }
        // Both conditions apply to the items entry, so the query matches lines with this exact
        // name whose code is not the empty string.
        QFilter[] filters = {new QFilter("items.goods_name", "=", goodsName), new QFilter("items.goods_code", "!=", "")};
        for (String entity : entities) {
            DynamicObject item = QueryServiceHelper.queryOne(entity, "items.goods_code", filters);
            // The code is checked again after the query, so a row without a usable code moves the
            // search on to the next entity instead of ending it.
            if (item != null && StringUtils.isNotEmpty(item.getString("items.goods_code"))) {
                return item.getString("items.goods_code");
            }
        }
        return null;
    }
}
