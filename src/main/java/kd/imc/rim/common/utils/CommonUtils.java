/*
 * Shared helpers for the invoice code. They read the first usable value from JSON maps and wait
 * for batches of futures. They also compare and merge invoice JSON, map status codes to display
 * names, and split multi-value configuration strings. Configured error codes, unit-test results
 * and single entities are loaded through the platform's query services.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 公共工具类
 */
public class CommonUtils {

    private static final Log LOGGER = LogFactory.getLog(CommonUtils.class);

    /**
     * 自定义错误码(实体rim_custom_errcode：业务类型type、原错误码code、错误码errcode、描述description)
     */
    public static final String CUSTOM_ERRCODE_ENTITY = "rim_custom_errcode";

    /**
     * Maps the status code to a localized name. Codes 5 and 6 have no entry.
     */
    private static final Map<String, String> STATUS_NAMES = new HashMap<>(8);

    static {
        STATUS_NAMES.put("0", ResManager.loadKDString("正常", "CommonUtils_0", "imc-rim-common"));
        STATUS_NAMES.put("1", ResManager.loadKDString("失控", "CommonUtils_1", "imc-rim-common"));
        STATUS_NAMES.put("2", ResManager.loadKDString("作废", "CommonUtils_2", "imc-rim-common"));
        STATUS_NAMES.put("3", ResManager.loadKDString("红冲", "CommonUtils_3", "imc-rim-common"));
        STATUS_NAMES.put("4", ResManager.loadKDString("异常", "CommonUtils_4", "imc-rim-common"));
        STATUS_NAMES.put("7", ResManager.loadKDString("部分红冲", "CommonUtils_5", "imc-rim-common"));
        STATUS_NAMES.put("8", ResManager.loadKDString("全额红冲", "CommonUtils_6", "imc-rim-common"));
    }

    /**
     * 按顺序取第一个非空的值并转为指定类型
     */
    public static <T> T getJsonValue(Map<String, Object> json, Class<T> clazz, String... keys) {
        return getJsonValue(json, clazz, false, keys);
    }

    /**
     * 按顺序取第一个有值的key并转为指定类型
     *
     * @param skipEmpty 为true时空字符串也视为无值
     */
    public static <T> T getJsonValue(Map<String, Object> json, Class<T> clazz, boolean skipEmpty, String... keys) {
        // Keys are tried in the given order and the first usable one wins. For example, with
        // skipEmpty true, {"pdfUrl":" ","pdf_url":"a"} yields "a".
        if (json == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            Object value = json.get(key);
            if (value == null || (skipEmpty && "".equals(value.toString().trim()))) {
                continue;
            }
            // fastjson's TypeUtils does the conversion, so a string "12" can come back as Integer
            // 12 when Integer is requested.
            return TypeUtils.castToJavaBean(value, clazz);
        }
        return null;
    }

    /**
     * 提交任务数达到线程池大小时，等待已提交任务完成并返回结果
     *
     * @param index 已提交的任务数，传入线程池大小时等待全部任务
     */
    public static <T> List<T> futureWait(List<Future<T>> futureList, int poolSize, int index) {
        List<T> results = new ArrayList<>(futureList.size());
        // Waits only when index is a multiple of poolSize. With poolSize 5, index 3 returns an
        // empty list and keeps the futures, while index 5 waits for all of them. Index 0 also
        // passes this test.
        if (poolSize <= 0 || index % poolSize != 0 || futureList.isEmpty()) {
            return results;
        }
        for (Future<T> future : futureList) {
            try {
                results.add(future.get());
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers can still see it. The task's slot gets
                // null, so results stay aligned with the futures.
                Thread.currentThread().interrupt();
                results.add(null);
            } catch (ExecutionException e) {
                LOGGER.error("任务执行异常", e);
                results.add(null);
            }
        }
        // Clearing the list lets the caller keep filling the same list for the next batch.
        futureList.clear();
        return results;
    }

    /**
     * 发票状态名称
     */
    public static String convertStatusToName(String status) {
        String name = STATUS_NAMES.get(status);
        // An unknown code is shown as the code itself.
        return name == null ? status : name;
    }

    /**
     * 发票代码号码组合，用于提示
     */
    public static String getInvoiceCodeNoGroup(String invoiceCode, String invoiceNo) {
        if (StringUtils.isBlank(invoiceCode)) {
            return StringUtils.trimToEmpty(invoiceNo);
        }
        return invoiceCode.trim() + "-" + StringUtils.trimToEmpty(invoiceNo);
    }

    /**
     * 是否为同一张票：海关缴款书(1)和代扣代缴(2)比较号码，其它比较代码和号码
     */
    public static boolean compareInvoiceCodeNo(JSONObject source, JSONObject target, String billType) {
        if (source == null || target == null) {
            return false;
        }
        String sourceNo = StringUtils.trimToEmpty(source.getString("invoiceNo"));
        // An empty number never matches, even against another empty number.
        if (sourceNo.isEmpty() || !sourceNo.equals(StringUtils.trimToEmpty(target.getString("invoiceNo")))) {
            return false;
        }
        if ("1".equals(billType) || "2".equals(billType)) {
            return true;
        }
        // Two blank codes count as equal after trimming.
        return StringUtils.trimToEmpty(source.getString("invoiceCode"))
                .equals(StringUtils.trimToEmpty(target.getString("invoiceCode")));
    }

    /**
     * 将源数据中有值的字段覆盖到目标数据
     */
    public static void copyData(JSONObject target, JSONObject source, String[] fields) {
        if (target == null || source == null || fields == null) {
            return;
        }
        for (String field : fields) {
            Object value = source.get(field);
            // Null and empty-string values are skipped so they never erase data already in the
            // target. Any other value overwrites.
            if (value != null && !"".equals(value)) {
                target.put(field, value);
            }
        }
    }

    public static boolean dynamicObjectContainsProperty(DynamicObject object, String property) {
        return DynamicObjectUtil.hasProperty(object, property);
    }

    /**
     * 配置的自定义错误码，未配置时为null
     */
    public static ErrorCode getCustomErrorCode(String type, String code) {
        if (StringUtils.isEmpty(type) || code == null) {
            return null;
        }
        QFilter filter = new QFilter("type", "=", type).and("code", "=", code);
        // Only the first matching row is used when several share the same type and code.
        DynamicObject custom = QueryServiceHelper.queryOne(CUSTOM_ERRCODE_ENTITY, "errcode,description", filter.toArray());
        if (custom == null) {
            return null;
        }
        return new ErrorCode(custom.getString("errcode"), custom.getString("description"));
    }

    /**
     * 多值配置(中英文逗号、分号分隔)
     */
    public static List<String> getMultiValues(String value) {
        List<String> values = new ArrayList<>();
        if (StringUtils.isBlank(value)) {
            return values;
        }
        // Splits on ASCII and full-width commas and semicolons and drops blank items, so "a，b; ;c"
        // gives [a, b, c].
        for (String item : value.split("[,，;；]")) {
            if (StringUtils.isNotBlank(item)) {
                values.add(item.trim());
            }
        }
        return values;
    }

    public static String getPdfUrl(JSONObject invoiceJson) {
        return getJsonValue(invoiceJson, String.class, true, "pdfUrl", "pdf_url");
    }

    /**
     * 单元测试配置(unit_test_flag)开启时，取配置类型rim_unit_test下的预设结果
     */
    public static String getUnitTestResult(String prefix, String key) {
        if (StringUtils.isEmpty(RimConfigUtils.getConfig("unit_test_flag"))) {
            return null;
        }
        // The config key is prefix and key joined directly.
        return RimConfigUtils.getConfig("rim_unit_test", prefix + key);
    }

    /**
     * 按条件加载第一个完整的实体数据
     */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        // Two steps are used because queryOne only returns the selected columns. The id is found
        // first, then the full entity is loaded with all its fields.
        DynamicObject idObject = QueryServiceHelper.queryOne(entity, "id", filters);
        if (idObject == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(idObject.get("id"), entity);
    }
}
