/*
 * Shared download helpers for four jobs: building an unsaved rim_down_log row, overlaying
 * deduction fields from download data onto a check result, merging paired text fields, and
 * reshaping check results with pinyin keys for railway, air and toll invoices. The converters all
 * work in place on the same cyjgObj. getItems and getFirstSpecBusiness read the hwxx and tdywxx
 * arrays, detail names are matched by substring, and putSpecFields copies target and source key
 * pairs and then sets the encoded ID number. A null object makes a converter return without
 * changes, and empty source arrays leave the target fields unset.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票下载服务：下载日志的创建、下载数据并入查验结果，以及乐企查验结果（拼音字段）的转换
 *
 * 乐企查验结果中，明细在 hwxx（项目名称 xmmc 或 hwhyslwfwmc、金额 je、税率 sl、税额 se），
 * 数电票的特定业务信息在 tdywxx，每行与明细同序。
 */
public abstract class InvoiceDownService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDownService.class);

    private static final String ITEMS_KEY = "hwxx";

    private static final String SPEC_BUSINESS_KEY = "tdywxx";

    /**
     * 以下载数据为准的抵扣字段
     */
    private static final String[] DEDUCT_FIELDS = new String[]{"allowDeduction", "authenticateFlag", "deductionPurpose",
            "selectTime", "selectAuthenticateTime", "authenticateTime", "scanAuthenticateTime", "checkAuthenticateFlag",
            "taxPeriod", "effectiveTaxAmount", "invoiceRiskLevel", "manageStatus", "notDeductibleType", "operateTime",
            "entryMarkDate", "taxRecordedStatus", "downResource"};

    /**
     * 新建下载日志（rim_down_log），未保存
     *
     * @param taskNo      任务号
     * @param batchNo     税局批次号
     * @param invoiceType 发票类型，空或小于0时记为0（全部）
     */
    public DynamicObject getDownLogDynamicObject(String taskNo, String batchNo, Long orgId, String taxNo,
            int totalNum, String syncType, Long invoiceType) {
        DynamicObject downLog = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        downLog.set("tenant_no", TenantUtils.getTenantNo());
        downLog.set("taskno", taskNo);
        downLog.set("batch_no", batchNo);
        downLog.set("org", orgId);
        downLog.set("tax_no", taxNo);
        downLog.set("total_num", totalNum);
        downLog.set("sync_type", syncType);
        // Null and -1 both log 0, the all-types value.
        downLog.set("invoice_type", invoiceType == null || invoiceType < 0 ? 0L : invoiceType);
        // createtime and modifytime share one instant on a new log.
        Date now = new Date();
        downLog.set("createtime", now);
        downLog.set("modifytime", now);
        return downLog;
    }

    /**
     * 用下载数据的抵扣信息更新查验结果，下载数据为空的字段不覆盖
     *
     * @param checkInvoice 查验结果
     * @param downInvoice  下载数据
     */
    public void updateNewDeductData(JSONObject checkInvoice, JSONObject downInvoice) {
        // If either side is null, nothing is done and no exception is thrown.
        if (checkInvoice == null || downInvoice == null) {
            return;
        }
        for (String field : DEDUCT_FIELDS) {
            Object value = downInvoice.get(field);
            // A value whose string form is empty, such as "", leaves the check result's value in
            // place; a non-empty value replaces it and keeps its original type.
            if (value != null && StringUtils.isNotEmpty(value.toString())) {
                checkInvoice.put(field, value);
            }
        }
    }

    /**
     * 合并两个字段（如地址、电话）到第一个字段，中间以空格分隔；两者都为空时不处理
     */
    public static void mergeData(JSONObject obj, String key, String mergeKey) {
        if (obj == null) {
            return;
        }
        // Both values are trimmed to empty strings, so null and blank values count as empty.
        String value = StringUtils.trimToEmpty(obj.getString(key));
        String mergeValue = StringUtils.trimToEmpty(obj.getString(mergeKey));
        if (StringUtils.isEmpty(value) && StringUtils.isEmpty(mergeValue)) {
            return;
        }
        // The space is added only when both parts are non-empty: "a" and "b" give "a b", "a" and
        // null give "a", and null and "b" give "b".
        obj.put(key, StringUtils.isEmpty(value) || StringUtils.isEmpty(mergeValue) ? value + mergeValue
                : value + ' ' + mergeValue);
    }

    /**
     * 乐企数电铁路电子客票：税率取票价、改签费、退票费明细的税率，乘车信息取第一条特定业务信息
     * （乘车日期 ccrq、开车时间 kcsj、乘车人 ccrxm、出发站 cfz、到达站 ddz、证件号码 zjhm、车次 cc）
     */
    public static void converTrainEleInvocie(JSONObject cyjgObj) {
        if (cyjgObj == null) {
            return;
        }
        // Items are scanned in order; a name containing fare, rebooking fee or refund fee sets
        // taxRate, and later matches overwrite earlier ones.
        for (JSONObject item : getItems(cyjgObj)) {
            String name = getItemName(item);
            String taxRate = item.getString("sl");
            if (name.contains("票价") || name.contains("改签费") || name.contains("退票费")) {
                cyjgObj.put("taxRate", taxRate);
            }
            // Otherwise, while taxRate is still blank, an item with a positive rate supplies it,
            // and any named fee later in the list replaces it.
            if (StringUtils.isBlank(cyjgObj.getString("taxRate"))
                    && BigDecimalUtil.transDecimal(taxRate).compareTo(BigDecimal.ZERO) > 0) {
                cyjgObj.put("taxRate", taxRate);
            }
        }
        // Without special business info, only the tax rate is converted.
        JSONObject spec = getFirstSpecBusiness(cyjgObj);
        if (spec == null) {
            return;
        }
        String date = spec.getString("ccrq");
        if (StringUtils.isNotBlank(date)) {
            // Parsing and reformatting keeps only the yyyy-MM-dd date; an unparsable date is
            // logged, trainTime stays unset, and the other fields are still copied.
            try {
                cyjgObj.put("trainTime", DateUtils.format(DateUtils.stringToDate(date, "yyyy-MM-dd"), "yyyy-MM-dd"));
            } catch (Exception e) {
                LOGGER.info("乐企数电火车票，乘车日期转换异常:{}", date);
            }
        }
        // Each pair is a target key followed by a tdywxx key; null values are copied too.
        putSpecFields(cyjgObj, spec, "departureTime", "kcsj", "passengerName", "ccrxm", "departureStation", "cfz",
                "destinationStation", "ddz", "trainNum", "cc");
    }

    /**
     * 乐企数电飞机票：票价、燃油附加费、民航发展基金取自明细，乘机信息取第一条特定业务信息
     * （乘机人 ccrxm、出发地 cfd、到达地 ddd、承运人 cyr、乘机时间 cfsj、航班号 hbh、证件号码 zjhm）
     */
    public static void converAirEleInvocie(JSONObject cyjgObj) {
        if (cyjgObj == null) {
            return;
        }
        for (JSONObject item : getItems(cyjgObj)) {
            String name = getItemName(item);
            // The fare item sets both taxRate and ticketPrice; if several items match, the last
            // one wins.
            if (name.contains("票价")) {
                cyjgObj.put("taxRate", item.getString("sl"));
                cyjgObj.put("ticketPrice", item.getString("je"));
            }
            if (name.contains("燃油附加费")) {
                cyjgObj.put("fuelSurcharge", item.getString("je"));
            }
            if (name.contains("民航发展基金")) {
                cyjgObj.put("airportConstructionFee", item.getString("je"));
            }
        }
        JSONObject spec = getFirstSpecBusiness(cyjgObj);
        if (spec == null) {
            return;
        }
        String time = spec.getString("cfsj");
        if (StringUtils.isNotBlank(time)) {
            try {
                // The departure time is parsed with seconds and reformatted to its date part; a
                // parse failure is logged and the remaining fields are still copied.
                cyjgObj.put("carrierDate", DateUtils.format(DateUtils.stringToDate(time, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd"));
            } catch (Exception e) {
                LOGGER.info("乐企数电飞机票，乘机日期转换异常:{}", time);
            }
            // For a yyyy-MM-dd HH:mm:ss value, characters 11 to 15 are HH:mm, so airTime holds
            // hours and minutes; it is set only when the string is longer than 16 characters.
            if (time.length() > 16) {
                cyjgObj.put("airTime", time.substring(11, 16));
            }
        }
        putSpecFields(cyjgObj, spec, "customerName", "ccrxm", "placeOfDeparture", "cfd", "destination", "ddd",
                "carrier", "cyr", "flightNum", "hbh");
    }

    /**
     * 乐企通行费电子发票：明细的项目名称 xmmc 作为货物名称
     */
    public static void convertToll(JSONObject cyjgObj) {
        if (cyjgObj == null) {
            return;
        }
        for (JSONObject item : getItems(cyjgObj)) {
            // Only empty goods names are filled, so an existing hwhyslwfwmc value is kept.
            if (StringUtils.isEmpty(item.getString("hwhyslwfwmc"))) {
                item.put("hwhyslwfwmc", item.get("xmmc"));
            }
        }
    }

    /**
     * 乐企数电通行费发票：特定业务信息（车牌号 cph、类型 lx、通行日期起 txrqq、通行日期止 txrqz）按序并入明细，
     * 再按通行费电子发票转换
     */
    public static void convertTollELe(JSONObject cyjgObj) {
        if (cyjgObj == null) {
            return;
        }
        JSONArray items = cyjgObj.getJSONArray(ITEMS_KEY);
        JSONArray specs = cyjgObj.getJSONArray(SPEC_BUSINESS_KEY);
        if (!CollectionUtils.isEmpty(items) && !CollectionUtils.isEmpty(specs)) {
            // Rows pair by index and stop at the shorter array; a null on either side skips that
            // index.
            for (int i = 0; i < items.size() && i < specs.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject spec = specs.getJSONObject(i);
                if (item == null || spec == null) {
                    continue;
                }
                for (String key : new String[]{"cph", "lx", "txrqq", "txrqz"}) {
                    // Existing item values win; only empty keys take the spec value.
                    if (StringUtils.isEmpty(item.getString(key))) {
                        item.put(key, spec.get(key));
                    }
                }
            }
        }
        // Runs even when either array is empty, so goods names are still filled.
        convertToll(cyjgObj);
    }

    private static List<JSONObject> getItems(JSONObject cyjgObj) {
        JSONArray items = cyjgObj.getJSONArray(ITEMS_KEY);
        List<JSONObject> result = new ArrayList<>();
        // A missing hwxx gives an empty list and null entries are skipped, so callers can loop
        // without checks.
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    private static String getItemName(JSONObject item) {
        // xmmc is preferred; the result is never null, so callers can call contains() without a
        // null check.
        String name = item.getString("xmmc");
        if (StringUtils.isEmpty(name)) {
            name = item.getString("hwhyslwfwmc");
        }
        return StringUtils.trimToEmpty(name);
    }

    private static JSONObject getFirstSpecBusiness(JSONObject cyjgObj) {
        JSONArray specs = cyjgObj.getJSONArray(SPEC_BUSINESS_KEY);
        // 多条时取第一条
        return CollectionUtils.isEmpty(specs) ? null : specs.getJSONObject(0);
    }

    /**
     * 按“目标字段、特定业务信息字段”成对取值，证件号码 zjhm 加密后放入 customerIdentityNum
     */
    private static void putSpecFields(JSONObject cyjgObj, JSONObject spec, String... keys) {
        // Keys come in pairs, target first and source second, so the number of keys must be even.
        for (int i = 0; i < keys.length; i += 2) {
            cyjgObj.put(keys[i], spec.getString(keys[i + 1]));
        }
        // Runs after the pairs, for both the train and the air converter.
        putIdNumber(cyjgObj, spec.getString("zjhm"));
    }

    private static void putIdNumber(JSONObject cyjgObj, String idNo) {
        // A blank ID number sets nothing, so any existing customerIdentityNum stays.
        if (StringUtils.isNotBlank(idNo)) {
            cyjgObj.put("customerIdentityNum", idNo);
            // encodeIDNumber receives the object and the field name, so the plain value is written
            // to the field first.
            InvoiceCheckUtils.encodeIDNumber(cyjgObj, "customerIdentityNum", 8);
        }
    }
}
