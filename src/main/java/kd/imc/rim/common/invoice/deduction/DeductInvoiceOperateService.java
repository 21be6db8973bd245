/*
 * Records deduction work against invoices: it reads invoices for the deduction page, writes
 * selection, transport-deduction and agricultural-handling state, saves invoices downloaded from a
 * tax device, and checks tax-number logins. Most update methods follow one pattern. They load the
 * main "rim_invoice" records by serial number, group the serial numbers by invoice type id, and
 * change the main records in memory. Then, in one required transaction, they load and change each
 * type's detail entity and save details and mains, marking rollback and rethrowing on any
 * Throwable. After saving they notify the extension service and write invoice logs, and bulk work
 * runs on three static fixed thread pools shared by every instance.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.model.InvoiceSelect;
import kd.imc.rim.common.ek.service.InvoiceSelectService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no instance fields, so any instance works the same way. All shared state lives in the
 * static logger and the three static thread pools below.
 */
public class DeductInvoiceOperateService {

    /**
     * Static and shared by every instance; used for parameter and timing logs.
     */
    private static Log LOGGER = LogFactory.getLog(DeductInvoiceOperateService.class);
    /**
     * Config key read from "rim_deduction" in updateBatchSelectedInvoice. When its value is "1",
     * cancel modes -1, -4 and -2 take pre_authenticate_flag from the latest successful
     * select-account row.
     */
    private static final String RESET_READYSELECT_KEY = "reset_readyselect";

    /** 处理发票的线程池参数配置 */
    private static final int CHECKTHREADPOOL_SIZE = 6;

    /**
     * Six fixed threads that run DeductionTableSaveTask for asyncSaveDownInvoice. Because the pool
     * is static, concurrent callers of asyncSaveDownInvoice compete for the same six threads.
     */
    private static ThreadPool checkThreadPool =
            ThreadPools.newFixedThreadPool("Down_invoice_check_thread", CHECKTHREADPOOL_SIZE);
    /**
     * Size of the pool below; updateAuthenticateFlag also passes it to CommonUtils.futureWait.
     */
    private static final int AUTHENTICATETHREADPOOL_SIZE = 6;

    /**
     * Six fixed threads that run UpdateAuthenticateFlagTask pages for updateAuthenticateFlag. It
     * is shared across all callers because it is static.
     */
    private static ThreadPool authenticateThreadPool =
            ThreadPools.newFixedThreadPool("upate_authenticate_thread", AUTHENTICATETHREADPOOL_SIZE);
    /**
     * 勾选登录检测线程池配置
     */
    private static int THREADPOOL_SIZE =
            RimConfigUtils.getPageSizeFromConfig(6, "rim_select", "select_login_pool_size");

    static {
        // Static initializers run in text order, so THREADPOOL_SIZE (config
        // "select_login_pool_size", default 6) has already been read when it is logged here and
        // when the login pool below is built. The pool size is therefore fixed at class load, and
        // later config changes do not resize it.
        LOGGER.info("勾选登录检测初始化线程池:{}", THREADPOOL_SIZE);
    }

    // 登录检测线程池
    private static ThreadPool threadPool =
            ThreadPools.newFixedThreadPool("DeductInvoiceOperateService_login", THREADPOOL_SIZE);

    /**
     * 抵扣页面，查询发票数据
     * 
     * @param qFilters
     *            过滤条件
     * @param mainFields
     *            查询主表字段
     * @return 发票数据(和查询接口，数据结构一样)
     */
    public List<Map<String, Object>> queryVatDeductInvoiceData(QFilter[] qFilters, String mainFields) {
        // Builds the result in the same order the query returns the rows.
        List<Map<String, Object>> invoiceList = new ArrayList<>();
        // Runs a single query on rim_invoice, so the result carries only the columns named in
        // mainFields. The loop below needs invoice_type, invoice_no and invoice_code among them.
        DynamicObjectCollection mainCollection = this.queryDeductMainInvoiceData(qFilters, mainFields);
        if (!CollectionUtils.isEmpty(mainCollection)) {
            for (DynamicObject object : mainCollection) {
                // Only electric ordinary invoices get the extra check. Those whose code and number
                // InvoiceConvertUtils.isBlockChainType accepts are dropped from the result, and
                // every other type passes straight through.
                if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(object.getLong("invoice_type"))) {
                    String invoiceNo = object.getString("invoice_no");
                    String invoiceCode = object.getString("invoice_code");
                    if (InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo)) {
                        continue;
                    }
                }
                // Each remaining row becomes a field-name map, so callers get plain maps rather
                // than ORM rows.
                Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(object);
                invoiceList.add(map);
            }
        }
        return invoiceList;
    }

    /**
     * 勾选抵扣(增值税) 查询发票主表数据
     * 
     * @param qFilters
     *            查询条件
     * @param mainFields
     *            查询主表数据字段
     * @return 发票主表数据
     */
    public DynamicObjectCollection queryDeductMainInvoiceData(QFilter[] qFilters, String mainFields) {
        // mainFields goes unchanged into the ORM select list, so it must name fields that exist on
        // rim_invoice. Callers in this class rely on serial_no and invoice_type being among them.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", mainFields, qFilters);
        return collection;
    }

    /**
     * 勾选抵扣(非增值税) 查询详细数据
     * 
     * @param qFilters
     *            查询条件
     * @param mainFields
     *            查询主表数据字段
     * @return 发票主表与明细合并后的数据
     */
    public List<Map<String, Object>> queryNoVatDedectInvoiceData(QFilter[] qFilters, String mainFields) {
        // Returns an empty list when the main query finds nothing. Otherwise there is one merged
        // map per main row.
        List<Map<String, Object>> invoiceList = new ArrayList<>();
        DynamicObjectCollection mainCollection = this.queryDeductMainInvoiceData(qFilters, mainFields);
        if (!CollectionUtils.isEmpty(mainCollection)) {
            // queryDetail returns one entry per main row in query order, each keyed "main" and
            // "detail", so this loop keeps the main query's order.
            List<Map<String, DynamicObject>> details = queryDetail(mainCollection);
            for (Map<String, DynamicObject> map : details) {
                DynamicObject mainObj = map.get("main");
                // 组装数据
                Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
                Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
                Map<String, Object> xbrlMap = DynamicObjectUtil.dynamicObjectToMap(map.get("xbrl"));
                // The detail fields are merged onto the main map first and the xbrl fields second,
                // so the merge order decides what the flat map holds.
                InvoiceConvertService.putAll(mainMap, bodyMap);
                InvoiceConvertService.putAll(mainMap, xbrlMap);
                Long invoiceType;
                // invoice_type can come back either as a reference object or as a plain id,
                // depending on how the row was loaded. The first read treats it as a reference,
                // and any exception (a null reference, for instance) falls back to the raw long
                // value.
                try {
                    DynamicObject invoiceTypeObj = mainObj.getDynamicObject("invoice_type");
                    invoiceType = invoiceTypeObj.getLong("id");
                } catch (Exception e) {
                    invoiceType = mainObj.getLong("invoice_type");
                }

                // Runs after both merges, so it sees the combined map together with the separate
                // detail map for this type id.
                InvoiceConvertService.updateAirInvocieAmount(invoiceType, mainMap, bodyMap);
                invoiceList.add(mainMap);
            }

        }
        return invoiceList;
    }

    private static List<Map<String, DynamicObject>> queryDetail(DynamicObjectCollection mainCollection) {
        // Sized to the main rows, because exactly one map is added per main row.
        List<Map<String, DynamicObject>> invoiceList = new ArrayList<>(mainCollection.size());
        // Maps a detail entity name to its serial numbers, so each detail entity is loaded once in
        // a batch rather than once per row. For example, five rows spread over two invoice types
        // lead to two loads.
        Map<String, List<String>> typeSerialMap = new HashMap<>();
        for (DynamicObject obj : mainCollection) {
            Long invoiceType = obj.getLong("invoice_type");
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            // getOrDefault followed by put stores the same list back, so the first serial of a
            // type creates the list and later ones append to it.
            List<String> list = typeSerialMap.getOrDefault(entity, new ArrayList<>());
            list.add(obj.getString("serial_no"));
            typeSerialMap.put(entity, list);
        }
        // Detail loads are limited to the current tenant's number.
        String tenantNo = TenantUtils.getTenantNo();
        Map<String, DynamicObject> bodyMap = new HashMap<>(16);
        for (Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()) {
            DynamicObject[] dynamics = InvoiceQueryService.loadBySerialNo(entry.getKey(), tenantNo,
                    entry.getValue().toArray(new String[entry.getValue().size()]));
            // A null load result is tolerated. Any serial with no detail record then gets a null
            // "detail" value below.
            if (dynamics != null) {
                for (DynamicObject obj : dynamics) {
                    // Detail records are matched to main rows by serial_no only, not by id.
                    bodyMap.put(obj.getString("serial_no"), obj);
                }
            }
        }
        // A second pass over the main rows keeps the output in the main query's order, whatever
        // order the entity loads returned.
        for (DynamicObject object : mainCollection) {
            String serialNo = object.getString("serial_no");
            Map<String, DynamicObject> map = new HashMap<>(4);
            map.put("main", object);
            map.put("detail", bodyMap.get(serialNo));
            invoiceList.add(map);
        }
        return invoiceList;
    }

    /**
     * 批量更新勾选/预抵扣的发票
     * 
     * @param updateSelectInvoiceArray 发票对象
     * @param deductibleMode 抵扣类型
     */
    @SdkDeprecated
    public void updateBatchSelectedInvoice(JSONArray updateSelectInvoiceArray, String deductibleMode) {
        // Passes a null tax number. Since isSetHgjksTaxNo requires a non-empty taxNo, this
        // overload never fills missing tax numbers on customs payment books.
        updateBatchSelectedInvoice(updateSelectInvoiceArray, deductibleMode, null);
    }

    /**
     * 批量更新勾选/预抵扣的发票
     *
     * @param updateSelectInvoiceArray 发票对象
     * @param deductibleMode 抵扣类型
     */
    public void updateBatchSelectedInvoice(JSONArray updateSelectInvoiceArray, String deductibleMode, String taxNo) {
        LOGGER.info("更新抵扣勾选/预抵扣参数:" + updateSelectInvoiceArray);
        // Empty input returns at once, with no load, save, notification or log.
        if (CollectionUtils.isEmpty(updateSelectInvoiceArray)) {
            return;
        }
        Map<String, JSONObject> invoiceMap = new HashMap<>(8);
        List<String> serialNoList = new ArrayList<>(8);
        // The first pass changes the caller's JSON objects in place. A blank deduction_purpose
        // becomes 1 and a blank manage_status becomes 0. Each item is indexed by serial_no, so
        // with duplicate serials the later item wins in invoiceMap while serialNoList keeps both.
        for (int i = 0; i < updateSelectInvoiceArray.size(); i++) {
            JSONObject example = updateSelectInvoiceArray.getJSONObject(i);
            if (StringUtils.isBlank(example.get("deduction_purpose"))) {
                example.put("deduction_purpose", 1);
            }
            if (StringUtils.isBlank(example.get("manage_status"))) {
                example.put("manage_status", 0);
            }
            String serialNo = example.getString("serial_no");
            serialNoList.add(serialNo);
            invoiceMap.put(serialNo, example);
        }
        String tenantNo = TenantUtils.getTenantNo();
        // Serial numbers that have no main record for this tenant are skipped without notice,
        // because every later loop iterates over loaded records only.
        DynamicObject[] mainDynamicObjects =
                InvoiceQueryService.loadAllBySerialNo("rim_invoice", tenantNo, serialNoList);
        InvoiceSaveService service = new InvoiceSaveService();
        // Overwritten with each main record's preset_deduction_purpose as the loop runs; the
        // detail records take their own main record's value from presetPurposeMap.
        String presetDeductionPurpose = "";
        Map<String, String> presetPurposeMap = new HashMap<>(8);
        // Read once per call. See RESET_READYSELECT_KEY.
        String resetReadyselect = RimConfigUtils.getConfig("rim_deduction", RESET_READYSELECT_KEY);
        // When this is "1", setUpdateSelectValus skips its operate_time ordering check and leaves
        // tax_operatetime as it is.
        String compareOptimeConfig = ImcConfigUtil.getValue("rim_deduction", "not_compare_optime");
        if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
            Map<String, String> invoiceInfo = Maps.newHashMap();
            Map<Long, List<String>> typeMap = new HashMap<>(8);
            for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                String serialNo = mainDynamicObject.getString("serial_no");
                Long typeId = mainDynamicObject.getLong("invoice_type_id");
                // Grouped by invoice_type_id so that the transaction can load each type's detail
                // entity in one batch.
                List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                list.add(serialNo);
                typeMap.put(typeId, list);
                JSONObject example = invoiceMap.get(serialNo);
                presetDeductionPurpose = mainDynamicObject.getString("preset_deduction_purpose");
                presetPurposeMap.put(serialNo, presetDeductionPurpose);
                // Cancel modes carry the request's cancel_select_type onto the main record; the
                // detail records do not get it.
                if ("-1".equals(deductibleMode) || "-4".equals(deductibleMode) || "-2".equals(deductibleMode)) {
                    // 设置cancel_select_type的值
                    mainDynamicObject.set("cancel_select_type", example.getString("cancel_select_type"));
                    // 取消勾选-1、取消预抵扣-4、取消勾选相符-2
                    if (StringUtils.equals("1", resetReadyselect)) {
                        // The looked-up flag goes into the request object, so it also applies to
                        // the detail records later. When the latest account row says "4",
                        // setUpdateSelectValus stores "4" and skips the other fields. With no
                        // matching row the flag is "" and the normal path runs.
                        String preAuthenticateFlag = this.getPreAuthenticateFlag(serialNo);
                        example.put("pre_authenticate_flag", preAuthenticateFlag);
                    }
                }
                // The same example object is later applied to the detail record. Main and detail
                // are judged separately, each against its own current authenticate_flag and
                // tax_operatetime.
                setUpdateSelectValus(example, mainDynamicObject, presetDeductionPurpose, invoiceInfo,
                        compareOptimeConfig);
                String authenticateFlag = example.getString("authenticate_flag");
                // 海关缴款书缺少买方税号时补充税号
                if (InputInvoiceTypeEnum.HGJKS.getCode().equals(typeId)) {
                    // Fills the tax number only when the record has none, the caller supplied one,
                    // and the requested flag is "0" or "1".
                    if (isSetHgjksTaxNo(mainDynamicObject.getString("buyer_tax_no"), taxNo, authenticateFlag)) {
                        mainDynamicObject.set("buyer_tax_no", taxNo);
                    }
                }
                // Called after every field change above, so it receives the record in its final
                // state.
                service.setMainInvoiceInfo(mainDynamicObject);
            }
            // Detail saves, main saves and the extension notice all run in one required
            // transaction, so a failure in any of them marks the whole batch for rollback.
            try (TXHandle h = TX.required()) {
                try {
                    for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                        if (ObjectUtils.isEmpty(entry)) {
                            continue;
                        }
                        // 更新详情
                        String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                        // A type with no detail records is skipped, but its main records are still
                        // saved at the end.
                        DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                        if (ArrayUtils.isEmpty(invoiceList)) {
                            continue;
                        }
                        for (DynamicObject bodyDynamicObject : invoiceList) {
                            String serialNo = bodyDynamicObject.getString("serial_no");
                            JSONObject example = invoiceMap.get(serialNo);
                            // The request values are reapplied to the detail record. The customs
                            // detail entity keeps the tax number in dept_tax_no, not buyer_tax_no.
                            setUpdateSelectValus(example, bodyDynamicObject, presetPurposeMap.get(serialNo), invoiceInfo,
                                    compareOptimeConfig);
                            // 海关缴款书缺少买方税号时补充税号
                            if ("rim_inv_custom".equals(entity)) {
                                if (isSetHgjksTaxNo(bodyDynamicObject.getString("dept_tax_no"), taxNo, example.getString("authenticate_flag"))) {
                                    bodyDynamicObject.set("dept_tax_no", taxNo);
                                }
                            }
                        }
                        // Details are saved per entity batch, before the main records.
                        SaveServiceHelper.save(invoiceList);
                    }
                    // Main records are saved only after every detail entity has been saved.
                    SaveServiceHelper.save(mainDynamicObjects);
                    // 通知二开接口
                    informEkService(serialNoList, deductibleMode);
                    // The log map is built by setUpdateSelectValus. Serials that took an early
                    // return without logging have no entry.
                    ThreadPools.executeOnceIncludeRequestContext(
                        "DeductInvoiceOperateService.saveInvoiceLog3", () -> InvoiceLog.insert("deduct_authenticate", invoiceInfo));
                } catch (Throwable e) {
                    // Marks rollback and rethrows the same Throwable, errors included, so the
                    // caller sees the original failure.
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Example: with an empty buyerTaxNo, a caller taxNo of "X" and flag "1" the result is true.
     * With flag "2", or with no caller taxNo, it is false.
     */
    private boolean isSetHgjksTaxNo(String buyerTaxNo, String taxNo, String authenticateFlag) {
        return StringUtils.isEmpty(buyerTaxNo)
                && StringUtils.isNotEmpty(taxNo)
                && ("0".equals(authenticateFlag)
                        || "1".equals(authenticateFlag));
    }

    /**
     * Returns "" when no row matches.
     */
    private String getPreAuthenticateFlag(String serialNo) {
        String preAuthenticateFlag = "";
        // Takes only successful, selected account rows (select_result and select_status both "1").
        // The newest by update_time wins, with a limit of one row.
        QFilter selectAccountFilter = new QFilter("serial_no", "=", serialNo)
                .and("select_result", "=", "1").and("select_status", "=", "1");
        DynamicObjectCollection querys = QueryServiceHelper.query("rim_select_account", "pre_authenticate_flag",
            selectAccountFilter.toArray(), "update_time desc", 1);
        if (!CollectionUtils.isEmpty(querys)) {
            preAuthenticateFlag = querys.get(0).getString("pre_authenticate_flag");
        }
        return preAuthenticateFlag;
    }

    private void setUpdateSelectValus(final JSONObject example, DynamicObject dynamicObject,
            String presetDeductionPurpose, Map<String, String> invoiceInfo, String compareOptimeConfig) {
        // Collects the log details for this serial. They are written only on paths that reach an
        // invoiceInfo.put.
        JSONObject info = new JSONObject();
        String serialNo = example.getString("serial_no");
        // Set before any early return, so a record that is skipped still has a new modifytime when
        // it is saved.
        dynamicObject.set("modifytime", new Date());
        String authenticateFlag = example.getString("authenticate_flag");
        info.put("traceId", RequestContext.get().getTraceId());
        // 结果状态为1且无税期，而发票已是1、2、3状态时不更新
        if ("1".equals(authenticateFlag)
            && StringUtils.isEmpty(example.getString("tax_period"))) {
            String preAuthenticate = dynamicObject.getString("authenticate_flag");
            if ("1".equals(preAuthenticate)
                || "2".equals(preAuthenticate)
                || "3".equals(preAuthenticate)) {
                return;
            }
        }
        info.put("authenticateFlag", authenticateFlag);
        // 如果是待勾选，进行操作则更新为pre_authenticate_flag抵扣状态
        String preAuthenticateFlag = example.getString("pre_authenticate_flag");
        // A pending flag of "4", from the request or from the account lookup, is stored as it is
        // and logged. The ordering check and all other fields are skipped.
        if (StringUtils.equals("4", preAuthenticateFlag)) {
            dynamicObject.set("authenticate_flag", preAuthenticateFlag);
            invoiceInfo.put(serialNo, JSONObject.toJSONString(info));
            return;
        }
        // This is an ordering guard. If the request's operate_time is older than the stored
        // tax_operatetime, the update is dropped without a log entry: a stored 10:05 beats an
        // incoming 10:00, while equal times pass. The check is skipped when no time is sent or the
        // config is "1".
        Date operateTime = example.getDate("operate_time");
        if (operateTime != null && !"1".equals(compareOptimeConfig)) {
            Date tax_operatetime = dynamicObject.getDate("tax_operatetime");
            if (tax_operatetime != null && operateTime.compareTo(tax_operatetime) < 0) {
                return;
            }
            dynamicObject.set("tax_operatetime", operateTime);
        }
        dynamicObject.set("authenticate_flag", authenticateFlag);
        // Any flag other than 1 or 4, such as 0 for a cancel, clears select_time, tax_period and
        // not_deductible_type. deduction_purpose then falls back to the preset purpose, or to ""
        // when there is none.
        if (!"1".equals(authenticateFlag)
                && !"4".equals(authenticateFlag)) {
            dynamicObject.set("select_time", null);
            dynamicObject.set("tax_period", null);
            dynamicObject.set("not_deductible_type", null);
            if (StringUtils.isNotEmpty(presetDeductionPurpose)) {
                dynamicObject.set("deduction_purpose", presetDeductionPurpose);
            } else {
                dynamicObject.set("deduction_purpose", "");
            }
        } else {
            // select_time is replaced only when the request sends one; otherwise the stored time
            // is kept.
            if (example.getDate("select_time") != null) {
                dynamicObject.set("select_time", example.getDate("select_time"));
            }
            dynamicObject.set("manage_status", example.getString("manage_status"));
            // The request's effective_tax_amount wins. Without it, a stored value of zero is
            // replaced by the value found under total_tax_amount or tax_amount in this record's
            // map, and a stored non-zero amount is kept.
            if (StringUtils.isNotEmpty(example.getString("effective_tax_amount"))) {
                dynamicObject.set("effective_tax_amount", example.getString("effective_tax_amount"));
            } else {
                BigDecimal effective_tax_amount = dynamicObject.getBigDecimal("effective_tax_amount");
                if (effective_tax_amount.compareTo(BigDecimal.ZERO) == 0) {
                    Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
                    dynamicObject.set("effective_tax_amount", CommonUtils.getJsonValue(map, BigDecimal.class,
                        "total_tax_amount", "tax_amount"));
                }
            }
            String taxPeriod = example.getString("tax_period");
            if (StringUtils.isNotEmpty(taxPeriod)) {
                // The tax period is sent as a six-digit year-month string in yyyyMM form. Without
                // one, the stored tax_period stays.
                dynamicObject.set("tax_period", DateUtils.stringToDate(taxPeriod, "yyyyMM"));
            }
            String deductionPurpose = example.getString("deduction_purpose");
            info.put("deductionPurpose", deductionPurpose);
            dynamicObject.set("deduction_purpose", deductionPurpose);
            String notDeductibleType = example.getString("not_deductible_type");
            // not_deductible_type is kept only for purpose "2". For that purpose an empty request
            // value leaves the stored type unchanged, while every other purpose clears it.
            if ("2".equals(deductionPurpose)) {
                if (StringUtils.isNotEmpty(notDeductibleType)) {
                    dynamicObject.set("not_deductible_type", notDeductibleType);
                    info.put("notDeductibleType", notDeductibleType);
                }
            } else {
                dynamicObject.set("not_deductible_type", null);
            }
        }
        // Keyed by serial, so the detail call overwrites the main call's entry with the same
        // content.
        invoiceInfo.put(serialNo, JSONObject.toJSONString(info));

    }

    /**
     * 更新勾选状态字段
     * 
     * @param authenticateFlag 数据勾选状态
     * @param taxNo 商家税号
     * @param taxPeriod 开放时的对应的税期
     * @param deductionPurposes 抵扣用途
     */
    public void updateAuthenticateFlag(String authenticateFlag, String taxNo, Date taxPeriod, String[] deductionPurposes) {
        // Passes a null operateTime on to the full overload.
        updateAuthenticateFlag(authenticateFlag, taxNo, taxPeriod, null, deductionPurposes);
    }

    public void updateAuthenticateFlag(String authenticateFlag, String taxNo, Date taxPeriod, Date operateTime, String[] deductionPurposes) {
        QFilter filter1 = new QFilter("buyer_tax_no", "=", taxNo);
        QFilter filter2 = null;
        QFilter filter3 = new QFilter("tax_period", "=", taxPeriod);
        // Target "2" picks invoices currently at "1". Any other target picks invoices currently at
        // "2"; for example, target "0" moves records from 2 to 0.
        if ("2".equals(authenticateFlag)) {
            filter2 = new QFilter("authenticate_flag", "=", "1");
        } else {
            filter2 = new QFilter("authenticate_flag", "=", "2");
        }
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        // Only invoices whose deduction_purpose is among deductionPurposes are picked, within this
        // tenant, buyer tax number and exact tax period.
        QFilter purposeFilter = new QFilter("deduction_purpose", "in", deductionPurposes);
        QFilter[] filterArray = new QFilter[] {tenantFilter, filter1, filter2, filter3, purposeFilter};
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id", filterArray);
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        // Only ids are collected. The tasks get id pages rather than loaded objects.
        List<Object> ids = collection.stream().map(s -> s.get("id")).collect(Collectors.toList());
        List<Future<Boolean>> futureList = new ArrayList<>(collection.size());
        int index = 1;
        long start = System.currentTimeMillis();
        LOGGER.info("统计表操作更新发票开始:{}", taxNo);
        // Default page size is 150. For example, 400 ids split into pages of 150, 150 and 100,
        // giving three tasks.
        int pageSize = RimConfigUtils.getPageSizeFromConfig(150, "rim_deduction", "update_authenticateflag_size");
        List<List<Object>> lists = ListUtils.splitList(ids, pageSize);
        // The query rows are no longer needed once the ids are extracted, so they are released
        // before the tasks run.
        collection.clear();
        if (CollectionUtils.isEmpty(lists)) {
            return;
        }
        for (List<Object> idList : lists) {
            // The current RequestContext is handed to each task explicitly, because the task runs
            // on a pool thread.
            UpdateAuthenticateFlagTask updateTask =
                    new UpdateAuthenticateFlagTask(RequestContext.get(), idList, authenticateFlag, operateTime);
            futureList.add(authenticateThreadPool.submit(updateTask));
            // Called after every submit with the pool size and the one-based count of tasks
            // submitted so far.
            CommonUtils.futureWait(futureList, AUTHENTICATETHREADPOOL_SIZE, index);
            index++;
        }
        // The closing call passes the pool size as the index, which differs from the per-iteration
        // calls.
        CommonUtils.futureWait(futureList, AUTHENTICATETHREADPOOL_SIZE, AUTHENTICATETHREADPOOL_SIZE);
        LOGGER.info("统计表操作更新发票结束:{},耗时:{}", taxNo, (System.currentTimeMillis() - start));
    }

    public void saveDownInvoice(List<JSONObject> invoiceList, Long orgId, String userId) {
        // Passes an empty tax number, so buyer info is added with an empty tax number and its
        // looked-up company name.
        saveDownInvoice(invoiceList, orgId, userId, "");
    }

    /**
     * 异步处理获取的发票列表
     *
     * @param invoiceList 发票列表
     * @param orgId 企业id
     * @param userId 用户id
     */
    public void asyncSaveDownInvoice(List<JSONObject> invoiceList, Long orgId, String userId) {
        // Runs on the calling thread and passes an empty tax number. Only the per-invoice saves go
        // to the pool.
        asyncSaveDownInvoice(invoiceList, orgId, userId, "");
    }

    /**
     * 异步处理增值税发票
     *
     * @param invoiceList 需要保存发票数组
     * @param orgId 打开税盘的公司
     * @param userId 用户ID
     * @param taxNo 税号
     */
    public void saveDownInvoice(List<JSONObject> invoiceList, Long orgId, String userId, String taxNo) {
        // Hands the whole list to a one-off thread that carries the request context and returns at
        // once. An empty list does nothing.
        if (!CollectionUtils.isEmpty(invoiceList)) {
            ThreadPools.executeOnceIncludeRequestContext("AsyncSaveInvoiceRun",
                    () -> asyncSaveDownInvoice(invoiceList, orgId, userId, taxNo));
        }
    }

    /**
     * 异步处理增值税发票
     *
     * @param invoiceList 需要保存发票数组
     * @param orgId 打开税盘的公司
     * @param userId 用户ID
     * @param taxNo 税号
     */
    public void asyncSaveDownInvoice(List<JSONObject> invoiceList, Long orgId, String userId, String taxNo) {
        // invoiceList must not be null, because size() is called before any check.
        LOGGER.info("税盘下载发票数量：" + invoiceList.size());
        String addFlag = RimConfigUtils.getConfig("rim_deduction", "add_buyer_info");
        // The company name is looked up once for the taxNo argument and reused for each invoice.
        String companyName = TenantUtils.getCompanyNameByTaxNo(taxNo);

        long start = System.currentTimeMillis();
        List<Future<Boolean>> futureList = new ArrayList<>(invoiceList.size());
        int index = 1;
        for (JSONObject invoice : invoiceList) {
            // Each JSON invoice is changed in place. Its taxNo is derived from orgId, not from the
            // taxNo argument.
            invoice.put("org_id", orgId);
            invoice.put("taxNo", TenantUtils.getTaxNoByOrgId(orgId));
            DeductionUtils.setTaxDownCollectInfo(invoice);
            DeductionUtils.addBuyerInfo(invoice, taxNo, companyName, addFlag);
            // 税盘Excel导入的发票缺少购方税号时，按组织补充购方信息
            if (CollectTypeEnum.TAX_EXCEL_IMPORT.getName().equals(invoice.getString("resource"))) {
                InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
                String buyerTaxNo = invoice.getString("buyerTaxNo");
                if (kd.imc.rim.common.utils.StringUtils.isEmpty(buyerTaxNo)) {
                    String taxNoByOrgId = TenantUtils.getTaxNoByOrgId(orgId);
                    String orgCompanyName = TenantUtils.getCompanyNameByTaxNo(taxNoByOrgId);
                    DeductionUtils.addBuyerInfo(invoice, taxNoByOrgId, orgCompanyName, "1");
                }
            }
            // Each invoice is saved by its own task on the check pool, which receives the captured
            // request context.
            DeductionTableSaveTask saveTask = new DeductionTableSaveTask(RequestContext.get(), invoice, orgId, userId);
            futureList.add(checkThreadPool.submit(saveTask));
            CommonUtils.futureWait(futureList, CHECKTHREADPOOL_SIZE, index);
            index++;
        }
        // The closing wait passes the pool size as the index, after the last invoice has been
        // submitted.
        CommonUtils.futureWait(futureList, CHECKTHREADPOOL_SIZE, CHECKTHREADPOOL_SIZE);
        LOGGER.info("税盘下载{}张发票保存耗时:{}", invoiceList.size(), System.currentTimeMillis() - start);
    }

    public Pair<Boolean, String> isUpdateDownInvoice(InvoiceSaveService saveService, Long invoiceType, JSONObject invoice) {
        // Thin instance wrapper over the static DeductionDownService method.
        return DeductionDownService.isUpdateDownInvoice(saveService, invoiceType, invoice);
    }

    public String handleTaxFullInvoice(InvoiceSaveService service, JSONObject invoiceJson) {
        // Thin instance wrapper over the static DeductionDownService method.
        return DeductionDownService.handleTaxFullInvoice(service, invoiceJson);
    }

    /**
     * 运输发票勾选抵扣操作
     *
     * @param serialNos List<String>
     * @param transportDeduction 运输勾选抵扣
     * @param taxPeriod 税期
     * @param deductibleMode 抵扣类型
     * @return result
     */
    @SdkDeprecated
    public JSONObject transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod,
        String deductibleMode, String selectOperaType) {
        // Creates a new batch number prefixed "DEDUCT" and always writes the select-account log.
        return transportDeductBySerialNo(serialNos, transportDeduction, taxPeriod, deductibleMode,
                UUID.getBatchNo("DEDUCT"), selectOperaType, true);
    }

    /**
     * 运输发票勾选抵扣操作
     *
     * @param serialNos List<String>
     * @param transportDeduction 运输勾选抵扣
     * @param taxPeriod 税期
     * @param deductibleMode 抵扣类型
     * @param batchNo 批次号
     * @return result
     */
    public JSONObject transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod,
            String deductibleMode, String batchNo, String selectOperaType, boolean saveAccount) {
        // Always holds exactly one element, the batch number, whether or not any invoice was
        // found.
        JSONArray batchNoArr = new JSONArray();
        // The tax period is moved to the first day of its month before anything is written, so any
        // day of a month gives the same stored period.
        taxPeriod = DateUtils.getFirstDateOfMonth(taxPeriod);
        // The result is always a success result. When no main record loads, nothing is saved but
        // the batch number is still returned.
        JSONObject result = ResultContant.createSuccessJSONObject();
        String tenantNo = TenantUtils.getTenantNo();
        InvoiceSaveService saveService = new InvoiceSaveService();
        // Taken from the first loaded main record and stays 0 when none load. saveAccountLog then
        // falls back to the request's org.
        Long orgId = 0L;
        DynamicObject[] mainDynamicObjects =
                InvoiceQueryService.loadAllBySerialNo("rim_invoice", tenantNo, serialNos);
        if (!ObjectUtils.isEmpty(mainDynamicObjects)) {
            orgId = mainDynamicObjects[0].getLong("org_id");
            Map<Long, List<String>> typeMap = new HashMap<>(8);
            Map<String, BigDecimal> taxAmountMap = new HashMap<>(8);
            for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                String serialNo = mainDynamicObject.getString("serial_no");
                Long typeId = mainDynamicObject.getLong("invoice_type_id");
                List<String> list = typeMap.get(typeId);
                if (list == null) {
                    list = new ArrayList<>(8);
                }
                list.add(serialNo);
                typeMap.put(typeId, list);
                // The main record's total_tax_amount is captured per serial, so detail records use
                // it as their fallback effective amount.
                BigDecimal taxAmount = mainDynamicObject.getBigDecimal("total_tax_amount");
                taxAmountMap.put(serialNo, taxAmount);
                setTransportDeductValue(mainDynamicObject, transportDeduction, taxPeriod, taxAmount);
                // setMainInvoiceInfo is skipped when transportDeduction is "2".
                if (!"2".equals(transportDeduction)) {
                    saveService.setMainInvoiceInfo(mainDynamicObject);
                }
                // "-6" is the transport-cancel mode in informEkService, and only then is the
                // cancel operation type recorded.
                if ("-6".equals(deductibleMode)) {
                    mainDynamicObject.set("cancel_select_type", selectOperaType);
                }
            }
            try (TXHandle h = TX.required()) {
                try {
                    // Unlike the other update methods, main records are saved here before their
                    // detail records.
                    SaveServiceHelper.save(mainDynamicObjects);
                    for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                        String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                        // Uses loadBySerialNo rather than loadAllBySerialNo for the detail
                        // entities.
                        DynamicObject[] invoiceList = InvoiceQueryService.loadBySerialNo(entity, tenantNo, entry.getValue());
                        if (ArrayUtils.isEmpty(invoiceList)) {
                            continue;
                        }
                        for (DynamicObject bodyDynamicObject : invoiceList) {
                            String serialNo = bodyDynamicObject.getString("serial_no");
                            // A detail record whose serial has no captured amount gets a null
                            // fallback amount.
                            setTransportDeductValue(bodyDynamicObject, transportDeduction, taxPeriod,
                                    taxAmountMap.get(serialNo));
                        }
                        SaveServiceHelper.save(invoiceList);
                    }
                    informEkService(serialNos, deductibleMode);
                    // When saveAccount is false, no select log or account rows are written.
                    if (saveAccount) {
                        saveAccountLog(serialNos, taxPeriod, batchNo, deductibleMode, selectOperaType, orgId);
                    }
                    JSONObject info = new JSONObject();
                    // The log payload records only the transport flag and trace id.
                    info.put("transportDeduction", transportDeduction);
                    info.put("traceId", RequestContext.get().getTraceId());
                    ThreadPools.executeOnceIncludeRequestContext(
                            "DeductInvoiceOperateService.saveInvoiceLog2", () -> InvoiceLog.insert("transport_deduction",
                                    serialNos, info.toJSONString()));
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
        batchNoArr.add(batchNo);
        result.put("batchNoList", batchNoArr);
        return result;
    }

    private void saveAccountLog(List<String> serialNos, Date taxPeriod, String batchNo, String deductibleMode,
            String selectOperaType, Long orgId) {
        JSONArray selectAccountList = this.getTransportAccount(serialNos, batchNo, deductibleMode, selectOperaType);
        JSONObject logParam = new JSONObject();
        // The formatter is created per call, so no SimpleDateFormat is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        String formatPeriod = sdf.format(taxPeriod);
        logParam.put("taxPeriod", formatPeriod);
        // A missing or zero orgId falls back to the org of the current request before the tax
        // number is looked up.
        if (orgId == null || orgId == 0) {
            orgId = RequestContext.get().getOrgId();
        }
        logParam.put("orgId", orgId);
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        logParam.put("taxNo", taxNo);
        logParam.put("batchNo", batchNo);
        // Fixed values for a transport select log: asyncFlag "0", selectType "4" and handleStatus
        // "1".
        logParam.put("asyncFlag", "0");
        logParam.put("selectType", "4");
        logParam.put("selectOperaType", selectOperaType);
        logParam.put("deductibleMode", deductibleMode);
        logParam.put("handleStatus", "1");
        SelectAccountService selectAccountService = new SelectAccountService();
        selectAccountService.saveSelectLogAndAccount(logParam, selectAccountList);
    }

    /**
     * 组装运输勾选信息
     *
     * @param serialNos 流水列表
     * @param deductibleMode 抵扣类型
     * @return 运输勾选数组
     */
    public JSONArray getTransportAccount(List<String> serialNos, String batchNo, String deductibleMode, String selectOperaType) {
        JSONArray selectAccountList = new JSONArray();
        // One row per serial, in list order. The deductible mode goes into each row's
        // deduction_purpose, so duplicate serials produce duplicate rows.
        for (String serialNo : serialNos) {
            JSONObject account = new JSONObject();
            account.put("batch_no", batchNo);
            account.put("serial_no", serialNo);
            account.put("deduction_purpose", deductibleMode);
            account.put("select_status", "0");
            account.put("select_result", "1");
            account.put("select_opera_type", selectOperaType);
            account.put("handle_status", "1");
            selectAccountList.add(account);
        }
        return selectAccountList;
    }

    private void setTransportDeductValue(DynamicObject dynamicObject, String transportDeduction, Date taxPeriod,
            BigDecimal taxAmount) {
        // Only "1" and "2" apply transport deduction. Any other value, null included, takes the
        // reversing branch below.
        if ("1".equals(transportDeduction)
                || "2".equals(transportDeduction)) {
            dynamicObject.set("transport_deduction", transportDeduction);
            // 认证时间
            dynamicObject.set("authenticate_time", new Date());
            // 税期
            dynamicObject.set("tax_period", taxPeriod);
            try {
                // 抵扣用途设为4
                dynamicObject.set("deduction_purpose", "4");
                String invoiceInfo = dynamicObject.getString("invoice_info");
                String replaceInfo =
                        invoiceInfo.replace("au_0", "au_4");
                dynamicObject.set("invoice_info", replaceInfo);
            } catch (Exception e) {

            }
            // 有效税额为0时取总税额
            BigDecimal effective_tax_amount = BigDecimalUtil.transDecimal(dynamicObject.getBigDecimal("effective_tax_amount"));
            if (effective_tax_amount.compareTo(BigDecimal.ZERO) == 0) {
                effective_tax_amount = taxAmount;
            }
            dynamicObject.set("effective_tax_amount", effective_tax_amount);
            // 修改时间
            dynamicObject.set("modifytime", new Date());
        } else {
            // The reverse path stores the given value and clears the authentication time, tax
            // period and purpose. It maps the "au_4" token back to "au_0", again leaving
            // invoice_info unchanged if it is null.
            dynamicObject.set("transport_deduction", transportDeduction);
            dynamicObject.set("authenticate_time", null);
            dynamicObject.set("tax_period", null);
            try {
                // 抵扣用途为空
                dynamicObject.set("deduction_purpose", null);
                String invoiceInfo = dynamicObject.getString("invoice_info");
                String replaceInfo =
                        invoiceInfo.replace("au_4", "au_0");
                dynamicObject.set("invoice_info", replaceInfo);
            } catch (Exception e) {

            }
            // 修改时间
            dynamicObject.set("modifytime", new Date());
        }
    }

    /**
     * 根据操作结果修改多张发票的勾选状态
     *
     * @param serialNoStatusMap 流水号和勾选状态的对应关系
     */
    public void updateMainInvoiceSelecting(Map<String, String> serialNoStatusMap) {
        // Defaults operateType to "1", which adds no authenticate_flag condition to the query.
        updateMainInvoiceSelecting(serialNoStatusMap, "1");
    }

    public void updateMainInvoiceSelecting(Map<String, String> serialNoStatusMap, String operateType) {
        // Defaults selectOperaType to "", so auto_select_num is not incremented.
        updateMainInvoiceSelecting(serialNoStatusMap, operateType, "");
    }

    public void updateMainInvoiceSelecting(Map<String, String> serialNoStatusMap, String operateType,
            String selectOperaType) {
        if (CollectionUtils.isEmpty(serialNoStatusMap)) {
            return;
        }
        QFilter serialNoFilter = new QFilter("serial_no", "in", serialNoStatusMap.keySet());
        QFilter authenticateFilter = null;
        // With operateType "0", only invoices whose authenticate_flag is currently "5" are picked.
        // Any other type leaves authenticateFilter null in the filter array.
        if ("0".equals(operateType)) {
            authenticateFilter = new QFilter("authenticate_flag", "=", "5");
        }
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter[] filterArray = new QFilter[] {tenantFilter, serialNoFilter, authenticateFilter};
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id", filterArray);
        DynamicObject[] mainDynamicObjects = null;
        if (!CollectionUtils.isEmpty(collection)) {
            // The query fetches only ids. Full objects are then loaded by id, so that they can be
            // changed and saved.
            Object[] idArray = collection.stream().map(s -> s.get("id")).toArray();
            mainDynamicObjects =
                    BusinessDataServiceHelper.load(idArray, EntityMetadataCache.getDataEntityType("rim_invoice"));
        }
        InvoiceSaveService service = new InvoiceSaveService();
        if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
            Map<Long, List<String>> typeMap = new HashMap<>(8);
            for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                String serialNo = mainDynamicObject.getString("serial_no");
                Long typeId = mainDynamicObject.getLong("invoice_type_id");
                List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                list.add(serialNo);
                typeMap.put(typeId, list);
                // Each record gets the status mapped to its serial, with "0" used if the serial is
                // absent from the map.
                mainDynamicObject.set("authenticate_flag",
                        serialNoStatusMap.getOrDefault(mainDynamicObject.getString("serial_no"), "0"));
                mainDynamicObject.set("modifytime", new Date());
                service.setMainInvoiceInfo(mainDynamicObject);
                // selectOperaType "2" increments auto_select_num, and only on the main record.
                if ("2".equals(selectOperaType)) {
                    int autoSelectNum = mainDynamicObject.getInt("auto_select_num");
                    mainDynamicObject.set("auto_select_num", autoSelectNum + 1);
                }
            }
            try (TXHandle h = TX.required()) {
                try {
                    for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                        if (ObjectUtils.isEmpty(entry)) {
                            continue;
                        }
                        // 更新详情
                        String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                        DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                        if (ArrayUtils.isEmpty(invoiceList)) {
                            continue;
                        }
                        for (DynamicObject bodyDynamicObject : invoiceList) {
                            // Detail records get the same per-serial status and a new modifytime,
                            // but no setMainInvoiceInfo call.
                            bodyDynamicObject.set("authenticate_flag",
                                    serialNoStatusMap.getOrDefault(bodyDynamicObject.getString("serial_no"), "0"));
                            bodyDynamicObject.set("modifytime", new Date());
                        }
                        SaveServiceHelper.save(invoiceList);
                    }
                    SaveServiceHelper.save(mainDynamicObjects);
                    // Logging runs on its own request-context thread after the saves, writing one
                    // entry per map key.
                    ThreadPools.executeOnceIncludeRequestContext(
                        "DeductInvoiceOperateService.saveInvoiceLog4", () -> saveLog(serialNoStatusMap));
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    private void saveLog(Map<String, String> serialNoStatusMap) {
        // One log row per serial, each with the localized operation text, the status written and
        // the trace id.
        if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
            for (String serialNo : serialNoStatusMap.keySet()) {
                JSONObject info = new JSONObject();
                info.put("opeateType", ResManager.loadKDString("恢复勾选中的认证状态。",
                    "DeductInvoiceOperateService_1", "imc-rim-common"));
                info.put("authenticateFlag", serialNoStatusMap.getOrDefault(serialNo, "0"));
                info.put("traceId", RequestContext.get().getTraceId());
                InvoiceLog.insert("deduct_authenticate", serialNo, JSONObject.toJSONString(info));
            }
        }
    }

    /**
     * 通知二开接口
     */
    private void informEkService(List<String> serialNoList, String deductibleMode) {
        // The log shows the display name of the mode from the rim_select_account deduction_purpose
        // combo.
        LOGGER.info("通知二开接口,操作:{},流水号:{}", MetadataUtil.getComboItemName(
                "rim_select_account",
                "deduction_purpose", deductibleMode), serialNoList);
        InvoiceSelectService invoiceSelectService = EkServiceFactory.getInvoiceSelectService();
        InvoiceSelect invoiceSelect = new InvoiceSelect();
        invoiceSelect.setSerialList(serialNoList);
        // Maps the mode to a callback. Modes 5 and -5 call afterPreSelected, 1/4/2 and -1/-4/-2
        // call afterSelected, 6 and -6 call afterTransportSelected, and 13 to 17 call
        // afterAgricHanded. Any other mode, such as "3", notifies nothing.
        if ("5".equals(deductibleMode)) {
            // 待勾选发票 - 批量勾选
            invoiceSelect.setStatus("1");
            invoiceSelectService.afterPreSelected(invoiceSelect);
        } else if ("-5".equals(deductibleMode)) {
            // 待勾选发票 - 批量不勾选
            invoiceSelect.setStatus("0");
            invoiceSelectService.afterPreSelected(invoiceSelect);
        } else if ("1".equals(deductibleMode)
            || "4".equals(deductibleMode)
            || "2".equals(deductibleMode)) {
            // 未抵扣发票-批量勾选 / 预勾选/已抵扣勾选相符
            invoiceSelect.setStatus("1");
            invoiceSelectService.afterSelected(invoiceSelect);
        } else if ("-1".equals(deductibleMode)
            || "-4".equals(deductibleMode)
            || "-2".equals(deductibleMode)) {
            // 未抵扣发票-批量取消勾选 / 预抵扣取消勾选/已抵扣取消勾选相符
            invoiceSelect.setStatus("0");
            invoiceSelectService.afterSelected(invoiceSelect);
        } else if ("6".equals(deductibleMode)) {
            // 运输发票勾选确认
            invoiceSelect.setStatus("1");
            invoiceSelectService.afterTransportSelected(invoiceSelect);
        } else if ("-6".equals(deductibleMode)) {
            // 运输发票取消确认
            invoiceSelect.setStatus("0");
            invoiceSelectService.afterTransportSelected(invoiceSelect);
        } else if ("13".equals(deductibleMode)
            || "14".equals(deductibleMode)
            || "15".equals(deductibleMode)
            || "16".equals(deductibleMode)
            || "17".equals(deductibleMode)) {
            // 农产品处理
            invoiceSelect.setStatus("1");
            invoiceSelectService.afterAgricHanded(invoiceSelect);
        }
    }

    /**
     * 根据操作结果修改多张发票的农产品处理状态
     *
     * @param serialNoStatusMap 流水号和勾选状态的对应关系
     * @param status 状态 0-恢复 1-农产品处理
     */
    public void updateMainInvoiceHanding(Map<String, String> serialNoStatusMap, String status) {
        // Empty input returns without loading anything.
        if (CollectionUtils.isEmpty(serialNoStatusMap)) {
            return;
        }
        List<String> serialNos = new ArrayList<>(serialNoStatusMap.keySet());
        QFilter serialNoFilter = new QFilter("serial_no", "in", serialNos);
        QFilter handlestatusFilter = null;
        // With status "0", only invoices whose agric_handle_status is "3" are picked. Other status
        // values leave the filter null in the array.
        if ("0".equals(status)) {
            handlestatusFilter = new QFilter("agric_handle_status", "=", "3");
        }
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter[] filterArray = new QFilter[] {tenantFilter, serialNoFilter, handlestatusFilter};
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id", filterArray);
        DynamicObject[] mainDynamicObjects = null;
        if (!CollectionUtils.isEmpty(collection)) {
            Object[] idArray = collection.stream().map(s -> s.get("id")).toArray();
            mainDynamicObjects =
                    BusinessDataServiceHelper.load(idArray, EntityMetadataCache.getDataEntityType("rim_invoice"));
        }

        if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
            Map<Long, List<String>> typeMap = new HashMap<>(8);

            for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                String serialNo = mainDynamicObject.getString("serial_no");
                Long typeId = mainDynamicObject.getLong("invoice_type_id");
                List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                list.add(serialNo);
                typeMap.put(typeId, list);
                // The main record gets the status mapped to its serial, and so does the detail
                // record below.
                mainDynamicObject.set("agric_handle_status", serialNoStatusMap.get(serialNo));
                mainDynamicObject.set("modifytime", new Date());
            }
            try (TXHandle h = TX.required()) {
                try {
                    for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                        if (ObjectUtils.isEmpty(entry)) {
                            continue;
                        }
                        // 更新详情
                        String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                        DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                        if (ArrayUtils.isEmpty(invoiceList)) {
                            continue;
                        }
                        for (DynamicObject bodyDynamicObject : invoiceList) {
                            String serialNo = bodyDynamicObject.getString("serial_no");
                            bodyDynamicObject.set("agric_handle_status", serialNoStatusMap.get(serialNo));
                            bodyDynamicObject.set("modifytime", new Date());
                        }
                        SaveServiceHelper.save(invoiceList);
                    }
                    SaveServiceHelper.save(mainDynamicObjects);
                    // Unlike the other methods, the log is written synchronously inside the
                    // transaction, so an exception from it rolls back the saves.
                    InvoiceLog.insert("agric_handle", serialNos, "status:" + status);
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 更新农产品处理发票
     *
     * @param updateSelectInvoiceArray 发票流水号
     * @param deductibleMode 抵扣类型
     * @param taxNo 税号
     */
    public void updateAgricHandleInvoice(JSONArray updateSelectInvoiceArray, String deductibleMode, String taxNo) {
        LOGGER.info("更新农产品处理参数:{}-{}", taxNo, updateSelectInvoiceArray);
        if (CollectionUtils.isEmpty(updateSelectInvoiceArray)) {
            return;
        }
        Map<String, JSONObject> invoiceMap = new HashMap<>(8);
        List<String> serialNoList = new ArrayList<>(8);
        // No defaults are filled here, so a missing deduction_purpose is written as-is by
        // setUpdateAgricHandleValus.
        for (int i = 0; i < updateSelectInvoiceArray.size(); i++) {
            JSONObject example = updateSelectInvoiceArray.getJSONObject(i);
            String serialNo = example.getString("serial_no");
            serialNoList.add(serialNo);
            invoiceMap.put(serialNo, example);
        }
        String tenantNo = TenantUtils.getTenantNo();
        DynamicObject[] mainDynamicObjects =
                InvoiceQueryService.loadAllBySerialNo("rim_invoice", tenantNo, serialNoList);
        if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
            Map<String, String> invoiceInfo = Maps.newHashMap();
            Map<Long, List<String>> typeMap = new HashMap<>(8);
            for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                String serialNo = mainDynamicObject.getString("serial_no");
                Long typeId = mainDynamicObject.getLong("invoice_type_id");
                List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                list.add(serialNo);
                typeMap.put(typeId, list);
                JSONObject example = invoiceMap.get(serialNo);
                // Applies the handling state before the deduction flag check below, so this call
                // sees no deductionFlag in the request.
                setUpdateAgricHandleValus(example, mainDynamicObject, deductibleMode, invoiceInfo);
                // 需要判断处理抵扣标识
                String deductionFlag = InvoiceSaveService.getBillDeductionFlag(mainDynamicObject, CollectTypeEnum.PC_SHUIPAN.getCode());
                // When no deduction flag is found for the record, "1" is set on the main record
                // and mirrored into ext info. It is also put into the request object, so the
                // detail records receive it through setUpdateAgricHandleValus.
                if (deductionFlag == null) {
                    mainDynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
                    example.put("deductionFlag", "1");
                    // 将新增的字段同步到extInfo中
                    InvoiceSaveService.setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG,
                            mainDynamicObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
                }
            }
            try (TXHandle h = TX.required()) {
                try {
                    for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                        if (ObjectUtils.isEmpty(entry)) {
                            continue;
                        }
                        // 更新详情
                        String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                        DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                        if (ArrayUtils.isEmpty(invoiceList)) {
                            continue;
                        }
                        for (DynamicObject bodyDynamicObject : invoiceList) {
                            String serialNo = bodyDynamicObject.getString("serial_no");
                            JSONObject example = invoiceMap.get(serialNo);
                            // Each detail record gets the same request object, now carrying
                            // deductionFlag when the main record needed one.
                            setUpdateAgricHandleValus(example, bodyDynamicObject, deductibleMode, invoiceInfo);
                        }
                        SaveServiceHelper.save(invoiceList);
                    }
                    SaveServiceHelper.save(mainDynamicObjects);
                    // 通知二开接口
                    informEkService(serialNoList, deductibleMode);
                    ThreadPools.executeOnceIncludeRequestContext(
                        "DeductInvoiceOperateService.saveInvoiceLog3", () -> InvoiceLog.insert("agric_handle", invoiceInfo));
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    private void setUpdateAgricHandleValus(final JSONObject example, DynamicObject dynamicObject,
            String deductibleMode, Map<String, String> invoiceInfo) {
        JSONObject info = new JSONObject();
        String serialNo = example.getString("serial_no");
        dynamicObject.set("modifytime", new Date());
        // Every record passed in is marked as handled with status "1", whatever the mode.
        info.put("agricHandleStatus", "1");
        // The pre-handle type comes only from the deductible mode, through
        // DeductionUtils.convertAgricPrehandleType.
        String agricPrehandleType = DeductionUtils.convertAgricPrehandleType(deductibleMode);
        info.put("agricPrehandleType", agricPrehandleType);
        dynamicObject.set("agric_handle_status", "1");
        dynamicObject.set("agric_prehandletype", agricPrehandleType);
        // Both partial amounts are copied raw from the request, so missing keys write null.
        dynamicObject.set("agric_partial_amount", example.get("agric_partial_amount"));
        dynamicObject.set("agric_partial_taxamount", example.get("agric_partial_taxamount"));
        info.put("traceId", RequestContext.get().getTraceId());
        // effective_tax_amount changes only when the request sends one.
        if (StringUtils.isNotEmpty(example.getString("effective_tax_amount"))) {
            dynamicObject.set("effective_tax_amount", example.getString("effective_tax_amount"));
        }
        String deductionPurpose = example.getString("deduction_purpose");
        info.put("deductionPurpose", deductionPurpose);
        dynamicObject.set("deduction_purpose", deductionPurpose);
        // Modes 13, 14 and 15 set purchase_ticket "1". Every other mode, such as 16 or 17, sets
        // "2".
        if ("13".equals(deductibleMode)
                || "14".equals(deductibleMode)
                || "15".equals(deductibleMode)) {
            dynamicObject.set("purchase_ticket", "1");
        } else {
            dynamicObject.set("purchase_ticket", "2");
        }
        // An empty authenticate_flag becomes "0", and an existing flag is kept.
        String authenticateFlag = dynamicObject.getString("authenticate_flag");
        if(StringUtils.isEmpty(authenticateFlag)) {
        	dynamicObject.set("authenticate_flag", "0");
        }
        // Set only when an earlier step put deductionFlag into the request, so the main record
        // gets it directly and detail records get it from here.
        String deductionFlag = example.getString("deductionFlag");
        if (StringUtils.isNotEmpty(deductionFlag)) {
            dynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deductionFlag);
        }
        invoiceInfo.put(serialNo, JSONObject.toJSONString(info));

    }

    public static boolean isManualChooseMode(){
        // True only when the config value is exactly "0". A missing config gives false.
        String chooseType = RimConfigUtils.getConfig("rim_deduction", "e_account_choose_type");
        return "0".equals(chooseType);
    }

    public static boolean bathchCheckTaxLoginStatus(Set<String> taxNos, JSONObject cacheJson){
        // Nothing to check returns true, and the check can also be turned off with check_all_taxno
        // set to "0".
        if (CollectionUtils.isEmpty(taxNos)||ObjectUtils.isEmpty(cacheJson)){
            return true;
        }
        String checkTaxNo = ImcConfigUtil.getValue("rim_deduction", "check_all_taxno");
        if ("0".equals(checkTaxNo)){
            return true;
        }
        Map<String, String> needLoginMap = new HashMap<>(taxNos.size());
        QFilter filter = new QFilter("number", "in", taxNos);
        DynamicObjectCollection baseinfos =
                QueryServiceHelper.query("bdm_enterprise_baseinfo", "number,authtype,name",
                        new QFilter[]{filter});
        // Results are written into cacheJson entries in place, and the caller reads them from
        // there. Only authtype "4" needs a login. Other types are marked check_result "1" at once,
        // and tax numbers missing from bdm_enterprise_baseinfo are neither logged in nor marked.
        for (DynamicObject baseinfo : baseinfos) {
            String taxNo = baseinfo.getString("number");
            if ("4".equals(baseinfo.getString("authtype"))){
                needLoginMap.put(taxNo, baseinfo.getString("name"));
            }else {
                JSONObject taxNoInfo = cacheJson.getJSONObject(taxNo);
                taxNoInfo.put("taxNo", taxNo);
                taxNoInfo.put("name", baseinfo.getString("name"));
                taxNoInfo.put("authtype", baseinfo.getString("authtype"));
                taxNoInfo.put("check_result", "1");
            }
        }
        int loginSuccessNum = 0;
        if (!ObjectUtils.isEmpty(needLoginMap)){
            List<String> needLoginTaxNos = new ArrayList<>(needLoginMap.keySet());
            List<JSONObject> inputAccounts = new ArrayList<>();
            List<String> taxNosNeedQuery = new ArrayList<>();
            for (String needLoginTaxNo : needLoginTaxNos) {
                JSONObject taxParam = cacheJson.getJSONObject(needLoginTaxNo);
                // A specified account and city stored in the cache entry are used first. The
                // remaining tax numbers are looked up through AllEleAuthUtil.getInputAccounts.
                String specAccount = taxParam!=null?taxParam.getString("specifiedAccount"):null;
                if (StringUtils.isNotEmpty(specAccount)){
                    JSONObject json = new JSONObject();
                    json.put("taxNo", needLoginTaxNo);
                    json.put("name", needLoginMap.get(needLoginTaxNo));
                    json.put("account", specAccount);
                    json.put("city", taxParam.getString("specifiedCity"));
                    inputAccounts.add(json);
                }else {
                    taxNosNeedQuery.add(needLoginTaxNo);
                }
            }
            if (!taxNosNeedQuery.isEmpty()){
                inputAccounts.addAll(AllEleAuthUtil.getInputAccounts(taxNosNeedQuery, true));
            }
            if (!CollectionUtils.isEmpty(inputAccounts)){
                // Accounts with an empty account are dropped. The rest are grouped by account plus
                // city, so tax numbers that share one login run in a single task: two tax numbers
                // with account "A" and city "C" share the key "AC".
                Map<String, List<JSONObject>> accountGroupMap = inputAccounts.stream()
                        .filter(s->!StringUtils.isEmpty(s.getString("account"))).collect(Collectors.groupingBy(s->s.getString("account")+s.getString("city")));
                if (!ObjectUtils.isEmpty(accountGroupMap)){
                    // 登录
                    Set<Map.Entry<String, List<JSONObject>>> entries = accountGroupMap.entrySet();
                    int index = 0;
                    RequestContext requestContext = RequestContext.get();
                    List<Future<Integer>> futureList = new ArrayList<>(8);
                    for (Map.Entry<String, List<JSONObject>> entry : entries) {
                        List<JSONObject> value = entry.getValue();
                        if (CollectionUtils.isEmpty(value)) {
                            continue;
                        }
                        NewTaxLoginTask newTaxLoginTask =
                                new NewTaxLoginTask(value, RequestContext.get().getOrgId(), requestContext);
                        futureList.add(threadPool.submit(newTaxLoginTask));
                        index++;
                        // Each non-null Integer that futureWait returns after a submit is added to
                        // the login count.
                        List<Integer> futuredWait = CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
                        for (Integer successNum:futuredWait){
                            if (successNum!=null){
                                loginSuccessNum +=successNum;
                            }
                        }
                    }
                    // The closing wait passes the pool size as the index, and its non-null results
                    // are added to the count as well.
                    List<Integer> futuredWait = CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
                    for (Integer successNum:futuredWait){
                        if (successNum!=null){
                            loginSuccessNum +=successNum;
                        }
                    }
                    // Every account record is merged into its tax number's cache entry. Those with
                    // no account are marked authtype "4" and check_result "0", with a localized
                    // message pointing to the account configuration.
                    for (JSONObject account:inputAccounts){
                        JSONObject taxNoInfo = cacheJson.getJSONObject(account.getString("taxNo"));
                        taxNoInfo.putAll(account);
                        if (StringUtils.isEmpty(account.getString("account"))){
                            taxNoInfo.put("authtype", "4");
                            taxNoInfo.put("check_result", "0");
                            taxNoInfo.put("check_msg", ResManager.loadKDString("未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置。",
                                    "DeductInvoiceOperateService_2", "imc-rim-common"));
                        }
                    }
                }else {
                    // When every account is empty, all tax numbers that needed a login get the
                    // missing-configuration result.
                    setNotAccountConfigMsg(needLoginTaxNos, needLoginMap, cacheJson);
                }
            }else {
                setNotAccountConfigMsg(needLoginTaxNos, needLoginMap, cacheJson);
            }
        }
        // True when no login was needed or the summed task results equal the number of tax numbers
        // that needed one. For example, three needed and two reported gives false.
        return ObjectUtils.isEmpty(needLoginMap)||loginSuccessNum == needLoginMap.size();
    }

    private static void setNotAccountConfigMsg(List<String> needLoginTaxNos, Map<String, String> needLoginMap, JSONObject cacheJson) {
        // Marks each listed tax number as failed, with authtype "4", check_result "0", its
        // base-info name and the localized configuration message.
        for(String taxNo:needLoginTaxNos){
            JSONObject taxNoInfo = cacheJson.getJSONObject(taxNo);
            taxNoInfo.put("taxNo", taxNo);
            taxNoInfo.put("name", needLoginMap.get(taxNo));
            taxNoInfo.put("authtype", "4");
            taxNoInfo.put("check_result", "0");
            taxNoInfo.put("check_msg", ResManager.loadKDString("未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置。",
                    "DeductInvoiceOperateService_2", "imc-rim-common"));
        }
    }
}
