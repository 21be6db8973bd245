/*
 * Builds the local deduction statistics table. initStatisticMap creates one zeroed row per
 * statistics type in DeductInvoiceTypeEnum order. getStatictMapData is then called once per period
 * invoice and adds its count, amount and effective tax into the row chosen by getStatisticsType.
 * The caller owns the map and passes the same instance to every call.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.imc.rim.common.constant.DeductInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 抵扣统计：按统计表的发票类型汇总属期发票的份数、金额和有效税额
 */
public class StatisticService {

    /**
     * 统计表的空行，统计类型取 DeductInvoiceTypeEnum 的编码
     */
    public static JSONObject getStatistJson(String invoiceType) {
        // Counts start as int 0 and sums as BigDecimal.ZERO, matching how getStatictMapData reads
        // them back with getIntValue and transDecimal.
        JSONObject statistJson = new JSONObject();
        statistJson.put("invoiceType", invoiceType);
        statistJson.put("deductibleNum", 0);
        statistJson.put("deductibleAmount", BigDecimal.ZERO);
        statistJson.put("deductibleTax", BigDecimal.ZERO);
        statistJson.put("unDeductibleNum", 0);
        statistJson.put("unDeductibleAmount", BigDecimal.ZERO);
        statistJson.put("unDeductibleTax", BigDecimal.ZERO);
        return statistJson;
    }

    /**
     * 按统计表的行序初始化各统计类型。电子专用发票并入增值税专用发票，3%农产品专票只由税局统计，不在本地统计。
     */
    public static Map<String, JSONObject> initStatisticMap() {
        // LinkedHashMap keeps the enum declaration order, which is the row order of the table.
        Map<String, JSONObject> statisticMap = new LinkedHashMap<>(16);
        for (DeductInvoiceTypeEnum type : DeductInvoiceTypeEnum.values()) {
            if (type == DeductInvoiceTypeEnum.SPECIAL_ELECTRON || type == DeductInvoiceTypeEnum.AGRICULTURE_SPECIAL) {
                continue;
            }
            statisticMap.put(type.getCode(), getStatistJson(type.getCode()));
        }
        return statisticMap;
    }

    /**
     * 把一张属期发票计入统计：用途1计入抵扣，其他计入不抵扣
     *
     * @param statisticMap initStatisticMap 的结果
     * @param item 属期发票（invoiceAmount、effectiveTaxAmount、deductionPurpose、purchaseTicket）
     * @param invoiceType 发票类型（aws类型）
     */
    public static void getStatictMapData(Map<String, JSONObject> statisticMap, JSONObject item, String invoiceType) {
        String statisticsType = getStatisticsType(item, invoiceType);
        // A statistics type that initStatisticMap did not create, such as a raw aws type returned
        // by getStatisticsType, gets a new zeroed row appended at the end.
        JSONObject statistJson = statisticMap.computeIfAbsent(statisticsType, StatisticService::getStatistJson);
        BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(item.get("invoiceAmount"));
        BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(item.get("effectiveTaxAmount"));
        // Only purpose "1" counts as deductible; any other value, including a missing one, goes to
        // the unDeductible columns. For example, purpose "1" with amount 100 and effective tax 13
        // adds 1, 100 and 13 to deductibleNum, deductibleAmount and deductibleTax.
        String prefix = "1".equals(item.getString("deductionPurpose")) ? "deductible" : "unDeductible";
        statistJson.put(prefix + "Num", statistJson.getIntValue(prefix + "Num") + 1);
        statistJson.put(prefix + "Amount",
                BigDecimalUtil.transDecimal(statistJson.get(prefix + "Amount")).add(invoiceAmount));
        statistJson.put(prefix + "Tax",
                BigDecimalUtil.transDecimal(statistJson.get(prefix + "Tax")).add(effectiveTaxAmount));
    }

    /**
     * 发票类型转换为统计类型。普通发票按农产品处理的收购票标识分为收购发票、免税农产品发票和其他普通发票。
     */
    private static String getStatisticsType(JSONObject item, String invoiceType) {
        // An aws type with no local invoice type is returned unchanged and becomes its own row.
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        if (type == null) {
            return invoiceType;
        }
        if (InputInvoiceTypeEnum.isOrdinaryInvoice(type)) {
            String purchaseTicket = item.getString("purchaseTicket");
            // purchaseTicket "1" and "2" select the two agricultural rows; anything else,
            // including null, falls to other ordinary.
            if ("1".equals(purchaseTicket)) {
                return DeductInvoiceTypeEnum.PURCHASE_INVOICE.getCode();
            } else if ("2".equals(purchaseTicket)) {
                return DeductInvoiceTypeEnum.AGRICULTURE_INVOICE.getCode();
            }
            return DeductInvoiceTypeEnum.OTHER_ORDINARY.getCode();
        }
        // The first constant in declaration order whose actual invoice types contain the type
        // wins, so declaration order settles overlaps; the 3% agricultural special row is never
        // chosen here.
        for (DeductInvoiceTypeEnum statisticsType : DeductInvoiceTypeEnum.values()) {
            if (statisticsType == DeductInvoiceTypeEnum.AGRICULTURE_SPECIAL) {
                continue;
            }
            List<Long> actualTypes = DeductInvoiceTypeEnum.getActualInvoiceTypes(statisticsType.getCode());
            if (actualTypes != null && actualTypes.contains(type)) {
                return statisticsType.getCode();
            }
        }
        // With no match, the aws type string itself becomes the key.
        return invoiceType;
    }
}
