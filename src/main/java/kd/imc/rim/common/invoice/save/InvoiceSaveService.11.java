package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.model.InvoiceFileInfoDTO;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.invoice.save.impl.OrdinarySaveService;
import kd.imc.rim.common.invoice.save.impl.SpecialSaveService;
import kd.imc.rim.common.invoice.save.impl.TollSaveService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.service.PdfHandleService;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSaveService {

    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);

    protected Long invoiceType;

    /**
     * Falls back to the current time when the key is missing or its value cannot be parsed as a
     * date.
     */
    public static Date getDate(JSONObject invoiceJson, String key) {
        String billCreateTime = invoiceJson.getString(key);
        if (!StringUtils.isEmpty(billCreateTime)) {
            try {
                Date billDate = invoiceJson.getDate(key);
                return billDate;
            } catch (JSONException e) {
                return new Date();
            }
        }
        return new Date();
    }

    /**
     * 将当前发票所关联的文件标记为旧文件，并保存到历史表
     *
     * @param mainObject
     * @param prevOriginalState
     */
    public static void markCurrentFileInfo(DynamicObject mainObject, String prevOriginalState) {
        // Does nothing when the tenant has no file row for this serial. A non-empty
        // prevOriginalState overrides the state loaded from the file row.
        String serialNo = mainObject.getString("serial_no");
        String tenantNo = TenantUtils.getTenantNo();
        DynamicObject fileObj;

        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file", "id,original_state,snapshot_url", new QFilter[]{tenantFilter, serialFilter});
        if (fileIdDynamicObject != null) {
            fileObj = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
            InvoiceFileInfoDTO invoiceFileInfoDTO = InvoiceFileInfoDTO.fromDynamicObject(fileObj);
            invoiceFileInfoDTO.setAsOldFile();
            if (StringUtils.isNotEmpty(prevOriginalState)) {
                invoiceFileInfoDTO.setInvoiceOriginalState(prevOriginalState);
            }
            saveFileInfoToHis(serialNo, tenantNo, invoiceFileInfoDTO);
        }
    }

    /**
     * Clears the existing history row for the suffixed serial before inserting, then marks old
     * files with traceid "1", which getFileInfoFromHis reads back. Save failures are logged and
     * swallowed, so callers are not told the write failed.
     */
    public static void saveFileInfoToHis(String serialNo, String tenantNo, InvoiceFileInfoDTO fileInfoDTO) {
        String verifySerialNo = serialNo + InvoiceSaveConstant.VERIFY_DB_SERIAL_SUFFIX;
        deleteFileInfoFromHis(verifySerialNo, tenantNo);
        try {
            DynamicObject hisObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_his");
            hisObject.set("serial_no", verifySerialNo);
            hisObject.set("tenant_no", tenantNo);
            hisObject.set("image_url", fileInfoDTO.getImageUrl());
            hisObject.set("ofd_url", fileInfoDTO.getOfdUrl());
            hisObject.set("pdf_url", fileInfoDTO.getPdfUrl());
            hisObject.set("snapshot_url", fileInfoDTO.getSnapshotUrl());
            hisObject.set("xml_url", fileInfoDTO.getXmlUrl());
            hisObject.set("original_type", fileInfoDTO.getOriginalType());
            hisObject.set("original_filename", fileInfoDTO.getOriginalFilename());
            hisObject.set("file_hash", fileInfoDTO.getFileHash());
            hisObject.set("original_state", fileInfoDTO.getOriginalState());
            hisObject.set("rotation_angle", fileInfoDTO.getRotationAngle());
            hisObject.set("region", fileInfoDTO.getRegion());
            hisObject.set("pixel", fileInfoDTO.getPixel());
            if (fileInfoDTO.isOldFile()) {
                hisObject.set("traceid", "1"); // 标记为旧文件
            }
            hisObject.set("operate_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{hisObject});
        } catch (Exception e) {
            logger.error("saveFileInfoToHis error, serialNo:{}", serialNo, e);
        }
    }

    /**
     * Takes the raw serial and appends the suffix itself; returns null when no history row exists.
     */
    public static InvoiceFileInfoDTO getFileInfoFromHis(String serialNo, String tenantNo) {
        String verifySerialNo = serialNo + InvoiceSaveConstant.VERIFY_DB_SERIAL_SUFFIX;
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter serialFilter = new QFilter("serial_no", "=", verifySerialNo);
        DynamicObject hisObj = QueryServiceHelper.queryOne("rim_invoice_file_his"
                , "id,image_url,ofd_url,pdf_url,snapshot_url,xml_url,original_type,original_filename,file_hash,original_state,rotation_angle,region,pixel,traceid"
                , new QFilter[]{tenantFilter, serialFilter});
        if (hisObj == null) {
            return null;
        }
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(hisObj.get("id"), "rim_invoice_file_his");
        if (loaded == null) {
            return null;
        }
        InvoiceFileInfoDTO invoiceFileInfoDTO = InvoiceFileInfoDTO.fromDynamicObject(loaded);
        if ("1".equals(loaded.getString("traceid"))) {
            invoiceFileInfoDTO.setAsOldFile();
        }
        // 历史数据的原始文件类型需要转码一次
        String fileType = invoiceFileInfoDTO.getOriginalType();
        fileType = FileUtils.convertFileTypeNum(fileType);
        invoiceFileInfoDTO.setOriginalType(fileType);

        return invoiceFileInfoDTO;
    }

    /**
     * Unlike the save and get methods, this expects the serial with the suffix already appended.
     * Failures are only logged at info level.
     */
    public static void deleteFileInfoFromHis(String verifySerialNo, String tenantNo) {
        try {
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            QFilter serialFilter = new QFilter("serial_no", "=", verifySerialNo);
            DynamicObject hisObj = QueryServiceHelper.queryOne("rim_invoice_file_his", "id", new QFilter[]{tenantFilter, serialFilter});
            if (hisObj != null) {
                QFilter deleteHisFilter = new QFilter("id", "=", hisObj.get("id"));
                DeleteServiceHelper.delete("rim_invoice_file_his", deleteHisFilter.toArray());
            }
        } catch (Exception e) {
            logger.info("deleteFileInfoFromHis error, verifySerialNo:{}", verifySerialNo, e);
        }
    }

    /**
     * Unparseable ext_info is replaced by an empty object, dropping its previous content. An empty
     * value removes the key instead of storing "".
     */
    public static void setExtInfo(DynamicObject main, String extKey, String extValue) {
        String extInfo = main.getString("ext_info");
        JSONObject extObject = null;
        if (StringUtils.isEmpty(extInfo)) {
            extObject = new JSONObject();
        } else {
            try {
                extObject = JSONObject.parseObject(extInfo);
            } catch (Exception e) {
                extObject = new JSONObject();
            }
        }
        if (StringUtils.isEmpty(extValue)) {
            extObject.remove(extKey);
        } else {
            extObject.put(extKey, extValue);
        }
        main.set("ext_info", extObject.toJSONString());
    }

    /**
     * Returns the first non-null value in key order; keys whose conversion throws are skipped.
     */
    public <T> T getJSONValue(JSONObject invoiceJson, Class<T> clazz, String... keys) {
        for (String key : keys) {
            try {
                T value = invoiceJson.getObject(key, clazz);
                if (value == null) {
                    continue;
                }
                return value;
            } catch (Exception e) {
            }
        }
        return null;
    }

    public String getJSONStringValue(JSONObject invoiceJson, String... keys) {
        for (String key : keys) {
            try {
                String value = invoiceJson.getString(key);
                // Skips null and empty strings; whitespace-only values are still returned.
                if (value == null || !StringUtils.isNotEmpty(value)) {
                    continue;
                }
                return value;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * 为普通发票、专用发票及通行费发票生成pdf文件
     */
    private FileConvertResult generatePdf(String tenantId, String serialNo) {
        if (this instanceof OrdinarySaveService || this instanceof SpecialSaveService || this instanceof TollSaveService) {
            // Fixed lock key, so only one generation holds it at a time. tryLock does not wait:
            // when the lock is busy, or no record matches the serial, the method returns null.
            try (DLock lock = DLock.create("generatePdfLock", "generatePdfLock")) {
                if (lock.tryLock()) {
                    String entity = InputInvoiceTypeEnum.getEntity(invoiceType);

                    String tenantNo = TenantUtils.getTenantNo();
                    DynamicObject[] detail = InvoiceQueryService.loadBySerialNo(entity, tenantNo, new String[]{serialNo});
                    if (detail != null && detail.length > 0) {
                        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(detail[0]);
                        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
                        JSONObject result = convertService.convert(mainMap);
                        PdfHandleService pdfService = new PdfHandleService();
                        byte[] pdfByte = pdfService.generate(result);
                        return FileConvertUtils.convert(pdfByte, "pdf");
                    }
                }
            }
        }
        return null;
    }

    private static void setDefaultValue(JSONObject invoiceJson) {
        // Anything but "1", including a missing key, becomes "0".
        if (!"1".equals(invoiceJson.getString("proxyMark"))) {
            invoiceJson.put("proxyMark", "0");
        }
    }

    private static void setReplaceOrgFlag(JSONObject invoiceJson) {
        String isShowUncheck = RimConfigUtils.getConfig("rim_config", "replaceorg");
        invoiceJson.put("replaceorg", isShowUncheck);
    }

    /**
     * Thirteen integer digits and ten decimal places; getObject turns larger amounts into zero.
     */
    private static BigDecimal maxAmount = new BigDecimal("9999999999999.9999999999");

    /**
     * 获取明细下货物名 code数据（当前税局没code时用）
     */
    protected Map<String, String> getGoodsCodeMap(DynamicObjectCollection itemCollect) {
        if (itemCollect != null) {
            Map<String, String> nameMap = new HashMap<>(itemCollect.size());
            for (DynamicObject item : itemCollect) {
                String goods_code = item.getString("goods_code");
                String goods_name = item.getString("goods_name");
                if (StringUtils.isNotBlank(goods_code) && StringUtils.isNotBlank(goods_name)) {
                    nameMap.put(goods_name, goods_code);
                }
            }
            return nameMap;
        }
        return new HashMap<>(0);
    }

    protected void setGoodsCode(DynamicObject itemObject, Map<String, String> nameMap, JSONObject itemJson) {
        String goods_code = itemJson.getString("goodsCode");
        if (StringUtils.isNotBlank(goods_code)) {
            // 使用税局数据
            itemObject.set("goods_code", goods_code);
        } else {
            // 由于没税局数据，所以使用已经保存下来编码
            String goodsName = itemJson.getString("goodsName");
            if (StringUtils.isNotBlank(goodsName)) {
                // A name absent from the map sets the code to null.
                itemObject.set("goods_code", nameMap.get(goodsName));
            }
        }
    }

    /**
     * 如果是不符合直接验真的发票类型，则使用已存在的行状态
     */
    protected Map<Integer, String> getLineMatchStatusMap(DynamicObjectCollection itemCollect, Long invoiceType) {
        if (itemCollect != null && InputInvoiceTypeEnum.isBillMatchType(invoiceType)) {
            Map<Integer, String> map = new HashMap<>(itemCollect.size());
            for (DynamicObject item : itemCollect) {
                int seq = item.getInt("seq");
                String lineMatchStatus = item.getString("line_match_status");
                map.put(seq, lineMatchStatus);
            }
            return map;
        }
        return new HashMap<>(0);
    }

    /**
     * index is looked up against the map keyed by "seq", so callers must pass the same numbering.
     * Rows with no saved status default to "1".
     */
    protected void setLineMatchStatus(DynamicObject itemObject, Map<Integer, String> lineMatchStatusMap,
                                      Long invoiceType, int index) {
        // 非直接验真的发票类型设置默认值
        if (InputInvoiceTypeEnum.isBillMatchType(invoiceType)) {
            String lineMatchStatus = lineMatchStatusMap.get(index);
            if (StringUtils.isNotEmpty(lineMatchStatus)) {
                itemObject.set("line_match_status", lineMatchStatus);
            } else {
                itemObject.set("line_match_status", "1");
            }
        }
    }

    /**
     * A missing key makes getBigDecimal return null, and the resulting exception is caught, so a
     * missing, unparseable or above-maxAmount value all come back as ZERO. Negative values pass
     * through unchanged. A Date that fails to parse comes back as null; any other type is an
     * unchecked cast of the raw value.
     */
    public <T> T getObject(JSONObject json, String fieldKey, Class<T> clazz) {
        if (BigDecimal.class.isAssignableFrom(clazz)) {
            try {
                BigDecimal big = json.getBigDecimal(fieldKey);
                if (big.compareTo(maxAmount) <= 0) {
                    return (T) big;
                } else {
                    return (T) BigDecimal.ZERO;
                }
            } catch (Exception e) {
                return (T) BigDecimal.ZERO;
            }
        } else if (Date.class.isAssignableFrom(clazz)) {
            try {
                return (T) json.getDate(fieldKey);
            } catch (Exception e) {
                return null;
            }
        }
        return (T) json.get(fieldKey);
    }

    /**
     * 验证是否是需要忽略的项，若是，则后续不保存
     * 一般用于主体为 合计 或 详见清单 的情况
     */
    public static boolean ignoreGoodsName(String goodsName, BigDecimal num, String unit, BigDecimal unitPrice) {
        // Conditions short-circuit in order, so num and unitPrice are only compared when the name
        // is non-empty and has no '*'. Once reached, they must be non-null or compareTo throws.
        // Example: "合计" with num 0, unit empty and price 0 is ignored; "*服务*合计" is not.
        return StringUtils.isNotEmpty(goodsName)
                && !goodsName.contains("*")
                && BigDecimal.ZERO.compareTo(num) == 0
                && StringUtils.isEmpty(unit)
                && BigDecimal.ZERO.compareTo(unitPrice) == 0
                && (goodsName.contains("合计") || (goodsName.contains("详见") && goodsName.contains("清单")));
    }

    private void toEmptyAll0BuyerTaxNo(JSONObject invoiceJson) {
        if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
            String buyerTaxNo = invoiceJson.getString("buyerTaxNo");
            if (!StringUtils.isEmpty(buyerTaxNo)) {
                // A buyer tax number made only of zeros, e.g. "000000000000000", is cleared to "".
                // Names are trimmed for every invoice type.
                buyerTaxNo = buyerTaxNo.replace("0", "");
                if (StringUtils.isBlank(buyerTaxNo)) {
                    invoiceJson.put("buyerTaxNo", "");
                }
            }
        }
        trimString(invoiceJson, "buyerName", "salerName");
    }

    private void trimString(JSONObject invoiceJson, String... keys) {
        for (String key : keys) {
            String value = invoiceJson.getString(key);
            if (value != null) {
                invoiceJson.put(key, value.trim());
            }
        }
    }

    /**
     * 同步转版面，依托原有的版面转版逻辑对文件进行转版
     *
     * @param invoiceJson
     * @param serialNo
     */
    private boolean synConvert(JSONObject invoiceJson, String serialNo) {
        // Only the exact string "true" enables this. A cached conversion result for the file hash
        // is merged into invoiceJson, overwriting keys of the same name. The file task then runs
        // on the current thread through call(), not asynchronously.
        boolean synConvert = "true".equals(invoiceJson.getString("synConvert"));
        if (synConvert) {
            SnapshotService snapshotService = new SnapshotService();
            JSONObject fileResult = snapshotService.getResultAndUpdateSerial(invoiceJson.getString("fileHash"), serialNo);
            if (!fileResult.isEmpty()) {
                invoiceJson.putAll(fileResult);
            } else {
                // 记录转版请求
                snapshotService.start("invoicesave");
            }
            // 下载文件并补录
            FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(), serialNo, invoiceJson);
            fileSaveTask.call();
        }
        return synConvert;
    }

    private static String getOperateUser(JSONObject invoiceJson) {
        // Falls back to the current request user when the JSON gives none.
        String operate = invoiceJson.getString(InvoiceSaveConstant.OPERATE_USER_ID);
        if (StringUtils.isEmpty(operate)) {
            operate = RequestContext.get().getUserId();
        }
        return operate;
    }

    /**
     * Returns "0" or "1" only for those exact flags and null for anything else. Any exception
     * while reading or parsing ext_info also gives null.
     */
    public static String getBillDeductionFlag(DynamicObject mainDynamicObject, String collectType) {
        try {
            String extInfo = mainDynamicObject.getString("ext_info");
            JSONObject extObj = JSON.parseObject(extInfo);
            String billDeductionFlag = extObj.getString(InvoiceSaveConstant.EXT_BILL_DEDUCTION_FLAG);
            // 0 不使用扫描抵扣，1使用扫描抵扣
            if ("0".equals(billDeductionFlag)) {
                return "0";
            } else if (!"1".equals(billDeductionFlag)) {
                return null;
            }
            return "1";
        } catch (Exception e) {
            return null;
        }
    }

    protected static String subString(String str, int maxLength) {
        // Cuts only at length >= maxLength; null is returned unchanged.
        return str != null && str.length() >= maxLength ? str.substring(0, maxLength) : str;
    }

    public String getLockKey(JSONObject invoiceJson) {
        // Concatenated without separators; a missing code or number becomes the text "null".
        // Example: type 4, code "0310", number "1234" gives "403101234".
        return invoiceType + invoiceJson.getString("invoiceCode") + invoiceJson.getString("invoiceNo");
    }

    private boolean isAllowSave(JSONObject invoiceJson) {
        // 禁止保存发票
        return !"1".equals(invoiceJson.getString("forbid_save"));
    }

    /**
     * Config entries look like "jsonKey:property", comma separated. Entries without a colon are
     * skipped, and parts after the second are ignored.
     */
    private void setCustomFieldValue(JSONObject invoiceJson, DynamicObject mainObject, DynamicObject invoiceObject) {
        String cusFields = RimConfigUtils.getConfig("rim_invoice_save", "cus_fields");
        if (StringUtils.isNotEmpty(cusFields)) {
            String[] fields = cusFields.split(",");
            for (String fieldInfo : fields) {
                String[] field = fieldInfo.split(":");
                if (field.length > 1) {
                    DynamicObjectUtil.setDynamicObjectValue(mainObject, field[1], invoiceJson, field[0]);
                    DynamicObjectUtil.setDynamicObjectValue(invoiceObject, field[1], invoiceJson, field[0]);
                }
            }
        }
    }

    /**
     * 验核时如果发票报销已完成,需要限制特定字段的更新
     */
    private boolean canModify(String expenseStatus, JSONObject invoiceJson) {
        // 强制修改的标志位
        if ("1".equals(invoiceJson.getString("forceEdit"))) {
            return true;
        }
        return !"60".equals(expenseStatus) && !"65".equals(expenseStatus);
    }

    /**
     * Null or empty input is returned as is; shorter values are kept whole.
     */
    public static String subStringByLength(String value, int length) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (value.length() < length) {
            length = value.length();
        }
        return value.substring(0, length);
    }

    /**
     * 判断实体是否存在农产品处理状态字段且值不为空
     */
    private boolean haveAgricHandleStatus(DynamicObject object) {
        // The property check comes first so entities without this field are not read.
        return object != null && CommonUtils.dynamicObjectContainsProperty(object, "agric_handle_status")
                && StringUtils.isNotEmpty(object.getString("agric_handle_status"));
    }

    /**
     * 设置认证状态
     * 若前后状态都为02或03则不处理
     */
    public void setTaxRecordedStatus(DynamicObject dynamicObject, JSONObject invoiceJson) {
        String taxRecordedStatus = invoiceJson.getString("taxRecordedStatus");
        if (StringUtils.isNotEmpty(taxRecordedStatus) &&
                CommonUtils.dynamicObjectContainsProperty(dynamicObject, "tax_recorded_status")) {
            // 若前后状态都为02或03,不进行处理
            String preTaxRecordedStatus = dynamicObject.getString("tax_recorded_status");
            boolean newRecorded = "02".equals(taxRecordedStatus) || "03".equals(taxRecordedStatus);
            boolean oldRecorded = "02".equals(preTaxRecordedStatus) || "03".equals(preTaxRecordedStatus);
            if (newRecorded && oldRecorded) {
                return;
            } else if ("01".equals(taxRecordedStatus) || "06".equals(taxRecordedStatus)) {
                // 若为01或06，则移除认证目的,认证期间及认证时间
                dynamicObject.set("tax_recorded_status", taxRecordedStatus);
                dynamicObject.set("tax_recorded_purpose", null);
                dynamicObject.set("tax_recorded_period", null);
                dynamicObject.set("tax_recorded_time", null);
            } else {
                if (newRecorded) {
                    dynamicObject.set("tax_recorded_status", taxRecordedStatus);
                    dynamicObject.set("tax_recorded_purpose", taxRecordedStatus);

                    String mxuuid = invoiceJson.getString("mxuuid");
                    // 勾选mxuuid
                    if (StringUtils.isNotEmpty(mxuuid) &&
                            CommonUtils.dynamicObjectContainsProperty(dynamicObject, "recorded_mxuuid")) {
                        dynamicObject.set("recorded_mxuuid", mxuuid);
                    }

                    // 认证交易标识
                    String rzuuid = invoiceJson.getString("rzuuid");
                    if (StringUtils.isNotEmpty(rzuuid) &&
                            CommonUtils.dynamicObjectContainsProperty(dynamicObject, "recorded_rzuuid")) {
                        dynamicObject.set("recorded_rzuuid", rzuuid);
                    }

                    // 入账标记时间
                    Date entryMarkDate = invoiceJson.getDate("entryMarkDate");
                    if (entryMarkDate != null) {
                        dynamicObject.set("tax_recorded_time", entryMarkDate);
                        // The same mark date feeds both the time and the period fields.
                        dynamicObject.set("tax_recorded_period", entryMarkDate);
                    }
                }
            }
        }
    }

    /**
     * Writes both fields on every call, possibly as null, overwriting what the record held. A
     * 20-character number is taken as a complete electronic invoice number, so no code is looked
     * up from the remark for it.
     */
    public void setOriginalInvoice(JSONObject invoiceJson, DynamicObject dynamicObject) {
        String originalInvoiceCode = invoiceJson.getString("originalInvoiceCode");
        String originalInvoiceNo = invoiceJson.getString("originalInvoiceNo");
        String remark = invoiceJson.getString("remark");
        if (StringUtils.isNotEmpty(remark)) {
            // Full-width colons are normalised first so the extraction labels match either colon
            // style.
            remark = remark.replaceAll("：", ":");
            if (StringUtils.isEmpty(originalInvoiceNo)) {
                originalInvoiceNo = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "号码");
                if (StringUtils.isEmpty(originalInvoiceCode)) {
                    originalInvoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "原蓝票代码");
                    if (StringUtils.isEmpty(originalInvoiceCode)) {
                        originalInvoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "发票代码");
                    }
                }
            } else if (originalInvoiceNo.length() != 20) { // 若 originalInvoiceNo 有值
                // 则考虑它是否为电子发票号码
                // 不是的话，再从备注中获取原蓝发票代码
                if (StringUtils.isEmpty(originalInvoiceCode)) {
                    originalInvoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "原蓝票代码");
                    if (StringUtils.isEmpty(originalInvoiceCode)) {
                        originalInvoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "发票代码");
                    }
                }
            }
        }
        dynamicObject.set("original_invoice_no", originalInvoiceNo);
        dynamicObject.set("original_invoice_code", originalInvoiceCode);
    }

}
