/*
 * Converts raw invoice JSON from recognition results and from verification (check) results into
 * typed invoice entities, and extracts, validates and normalizes invoice data along the way. The
 * relation methods read per-field annotations by reflection from an entity class and its direct
 * superclass. convert uses those relations to build a JSONObject keyed by entity field names. The
 * two entry points, convertCheckEntityByInvoiceType and convertRecognitionEntity, then overlay
 * extension-service results, derive flags and amounts, convert item rows, and finally let fastjson
 * bind the object to the entity class. The other public helpers build CheckParam keys, run
 * annotation-driven non-empty checks, classify titles and rewrite raw check-result fields in
 * place; apart from the logger, no state is shared between calls.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceConvertEkService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.excel.TaxInvoiceConvertUtil;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.annotation.TransportDeductionConvert;
import kd.imc.rim.common.invoice.model.type.ElectricInvoice;
import kd.imc.rim.common.invoice.model.type.MotorInvoice;
import kd.imc.rim.common.invoice.model.type.OrdinaryInvoice;
import kd.imc.rim.common.invoice.model.type.SpecialInvoice;
import kd.imc.rim.common.invoice.model.type.TollEleInvoice;
import kd.imc.rim.common.invoice.model.type.TollInvoice;
import kd.imc.rim.common.invoice.model.type.UsedCarInvoice;
import kd.imc.rim.common.invoice.model.type.items.AirEleAndTrainGoodsItems;
import kd.imc.rim.common.invoice.query.GoodsCodeQueryService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringRegUtils;

/**
 * Holds only static helpers and no mutable state, so any method can be called in any order; the
 * logger is the one shared member.
 */
public class ConvertFieldUtil {

    /**
     * Passed to convert to select RecognitionConvert keys; used by the recognition path.
     */
    public static final String RECOGNITION = "1";
    /**
     * Passed to convert to select CheckConvert keys; used by the check path and its item
     * conversion. Any other value leaves convert's relation map empty, so it returns an empty
     * object.
     */
    public static final String CHECK = "2";

    private static Log logger = LogFactory.getLog(ConvertFieldUtil.class);

    /**
     * Maps each entity field name to the source keys that may fill it: the RecognitionConvert
     * keys, or just the field's own name. Only the class and its immediate superclass are scanned,
     * every declared field included. Superclass fields are entered first, so a same-named subclass
     * field replaces the entry while the LinkedHashMap keeps its original position. A null class
     * yields an empty map.
     */
    public static Map<String, String[]> getFieldRecognitionRelation(Class clazz) {
        Map<String, String[]> relationMap = Maps.newLinkedHashMap();
        if (clazz != null) {
            Class superClazz = clazz.getSuperclass();
            if (superClazz != null) {
                Field[] fields = superClazz.getDeclaredFields();
                for (Field f : fields) {
                    RecognitionConvert fieldAnnotation = f.getDeclaredAnnotation(RecognitionConvert.class);
                    String name = f.getName();
                    if (fieldAnnotation != null) {
                        String[] keys = fieldAnnotation.keys();
                        relationMap.put(name, keys);
                    } else {
                        // Unannotated fields match a source key equal to their own name; for
                        // example, field invoiceNo is filled from the key "invoiceNo".
                        relationMap.put(name, new String[] { name });
                    }
                }
            }
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                RecognitionConvert fieldAnnotation = f.getDeclaredAnnotation(RecognitionConvert.class);
                String name = f.getName();
                if (fieldAnnotation != null) {
                    String[] keys = fieldAnnotation.keys();
                    relationMap.put(name, keys);
                } else {
                    relationMap.put(name, new String[] { name });
                }
            }
        }
        return relationMap;
    }

    /**
     * 获取查验结果转换字段注释
     * 
     * @param clazz 实体对象
     * @return
     */
    public static Map<String, String[]> getFieldCheckRelation(Class clazz) {
        Map<String, String[]> relationMap = Maps.newLinkedHashMap();
        if (clazz != null) {
            Class superClazz = clazz.getSuperclass();
            if (superClazz != null) {
                Field[] fields = superClazz.getDeclaredFields();
                for (Field f : fields) {
                    CheckConvert fieldAnnotation = f.getDeclaredAnnotation(CheckConvert.class);
                    String name = f.getName();
                    if (fieldAnnotation != null) {
                        String[] keys = fieldAnnotation.keys();
                        relationMap.put(name, keys);
                    } else {
                        relationMap.put(name, new String[] { name });
                    }
                }
            }
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                CheckConvert fieldAnnotation = f.getDeclaredAnnotation(CheckConvert.class);
                String name = f.getName();
                if (fieldAnnotation != null) {
                    String[] keys = fieldAnnotation.keys();
                    relationMap.put(name, keys);
                } else {
                    relationMap.put(name, new String[] { name });
                }
            }
        }
        return relationMap;
    }

    /**
     * 获取运输抵扣转换字段注释（注释key -> 字段名）
     * 
     * @param clazz 实体对象
     * @return
     */
    public static Map<String, String> getFieldTransportDeductionRelation(Class clazz) {
        Map<String, String> relationMap = Maps.newLinkedHashMap();
        if (clazz != null) {
            Class superClazz = clazz.getSuperclass();
            if (superClazz != null) {
                Field[] fields = superClazz.getDeclaredFields();
                for (Field f : fields) {
                    TransportDeductionConvert fieldAnnotation = f.getDeclaredAnnotation(TransportDeductionConvert.class);
                    String name = f.getName();
                    if (fieldAnnotation != null) {
                        relationMap.put(fieldAnnotation.key(), name);
                    }
                }
            }
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                TransportDeductionConvert fieldAnnotation = f.getDeclaredAnnotation(TransportDeductionConvert.class);
                String name = f.getName();
                if (fieldAnnotation != null) {
                    relationMap.put(fieldAnnotation.key(), name);
                }
            }
        }
        return relationMap;
    }

    /**
     * 从结果信息JSONObject中获取查验关键信息
     * 
     * @param invoiceInfo
     * @return
     */
    public static CheckParam getInvoiceCheckPart(JSONObject invoiceInfo) {
        if (invoiceInfo == null) {
            return null;
        }
        try {
            // The "invoiceType" string is mapped to an internal type code by
            // getInvoiceTypeByAwsType; the type comparisons below use that code.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceInfo.getString("invoiceType"));
            String invoiceCode = invoiceInfo.getString("invoiceCode");
            String invoiceNo = invoiceInfo.getString("invoiceNo");
            Date invoiceDate = invoiceInfo.getDate("invoiceDate");
            String checkCode = invoiceInfo.getString("checkCode");

            // The check code is blanked for special paper, special electronic, air-ele and
            // train-ele types, and a missing code also becomes "", so this path never passes a
            // null check code to CheckParam.
            if (checkCode == null || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                checkCode = "";
            }
            // invoiceAmount is the default verification amount. Used-car, needReplaceAmountType
            // types and financial invoices use totalAmount instead; for example, a used-car result
            // with invoiceAmount 100 and totalAmount 113 is checked with 113.
            BigDecimal checkAmount = invoiceInfo.getBigDecimal("invoiceAmount");
            boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType);
            boolean isElectric = InputInvoiceTypeEnum.needReplaceAmountType(invoiceType);
            boolean isFinancial = InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)
                    || InvoiceConvertUtils.isFinancialInvoice(invoiceCode, invoiceNo);
            if (isUsedCar || isElectric || isFinancial) {
                checkAmount = invoiceInfo.getBigDecimal("totalAmount");
            }

            CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate, checkAmount,
                    checkCode, null);
            // etaxInvoiceNo is copied only when non-empty, so an empty value leaves the CheckParam
            // default untouched.
            if (StringUtils.isNotEmpty(invoiceInfo.getString("etaxInvoiceNo"))) {
                checkParam.setEtaxInvoiceNo(invoiceInfo.getString("etaxInvoiceNo"));
            }

            return checkParam;
        } catch (Exception e) {
            logger.error("获取查验关键信息失败", e);
            return null;
        }
    }

    /**
     * 从结果信息实体中获取查验关键信息
     * 
     * @param invoiceEntity
     * @return
     */
    public static CheckParam getInvoiceCheckPart(Object invoiceEntity) {
        if (invoiceEntity == null) {
            return null;
        }
        if (invoiceEntity instanceof OrdinaryInvoice) {
            OrdinaryInvoice ordinaryInvoice = (OrdinaryInvoice) invoiceEntity;
            return new CheckParam(ordinaryInvoice.getInvoiceCode(), ordinaryInvoice.getInvoiceNo(),
                    ordinaryInvoice.getInvoiceType(), ordinaryInvoice.getInvoiceDate(),
                    ordinaryInvoice.getInvoiceAmount(), ordinaryInvoice.getCheckCode(), null);

        } else if (invoiceEntity instanceof SpecialInvoice) {
            SpecialInvoice specialInvoice = (SpecialInvoice) invoiceEntity;
            return new CheckParam(specialInvoice.getInvoiceCode(), specialInvoice.getInvoiceNo(),
                    specialInvoice.getInvoiceType(), specialInvoice.getInvoiceDate(), specialInvoice.getInvoiceAmount(),
                    specialInvoice.getCheckCode(), null);
        } else if (invoiceEntity instanceof TollInvoice) {
            TollInvoice tollInvoice = (TollInvoice) invoiceEntity;
            return new CheckParam(tollInvoice.getInvoiceCode(), tollInvoice.getInvoiceNo(), tollInvoice.getInvoiceType(),
                    tollInvoice.getInvoiceDate(), tollInvoice.getInvoiceAmount(), tollInvoice.getCheckCode(), null);
        } else if (invoiceEntity instanceof MotorInvoice) {
            MotorInvoice motorInvoice = (MotorInvoice) invoiceEntity;
            return new CheckParam(motorInvoice.getInvoiceCode(), motorInvoice.getInvoiceNo(), motorInvoice.getInvoiceType(),
                    motorInvoice.getInvoiceDate(), motorInvoice.getInvoiceAmount(), motorInvoice.getCheckCode(), null);
        } else if (invoiceEntity instanceof UsedCarInvoice) {
            UsedCarInvoice usedCarInvoice = (UsedCarInvoice) invoiceEntity;
            return new CheckParam(usedCarInvoice.getInvoiceCode(), usedCarInvoice.getInvoiceNo(),
                    usedCarInvoice.getInvoiceType(), usedCarInvoice.getInvoiceDate(), usedCarInvoice.getTotalAmount(),
                    null, null);
        } else if (invoiceEntity instanceof ElectricInvoice) {
            ElectricInvoice electricInvoice = (ElectricInvoice) invoiceEntity;
            return new CheckParam("", electricInvoice.getInvoiceNo(), null, electricInvoice.getInvoiceDate(),
                    electricInvoice.getTotalAmount(), null, null);
        } else if (invoiceEntity instanceof TollEleInvoice) {
            TollEleInvoice tollEleInvoice = (TollEleInvoice) invoiceEntity;
            return new CheckParam("", tollEleInvoice.getInvoiceNo(), tollEleInvoice.getInvoiceType(),
                    tollEleInvoice.getInvoiceDate(), tollEleInvoice.getTotalAmount(), null, null);
        }
        return null;
    }

    /**
     * 发票查验转换成对应发票实体-初步筛选
     * 
     * @param invoiceType
     * @param checkResult
     * @param itemsKey
     * @return
     */
    public static Object convertCheckEntityByInvoiceType(Long invoiceType, JSONObject checkResult,
            String itemsKey) {

        if (invoiceType == null || checkResult == null) {
            return null;
        }

        Class entityClazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
        // Base conversion with CheckConvert keys; the steps below only add or overwrite keys on
        // this object.
        JSONObject invoice = ConvertFieldUtil.convert(entityClazz, checkResult, CHECK);
        boolean isEkFlag = false;

        // Extension-service output overrides the base conversion key by key through putAll.
        // isEkFlag then makes the item conversion merge the extension's "items" rows by index.
        InvoiceConvertEkService convertEkService = EkServiceFactory.getInvoiceConvertEkService();
        JSONObject ekInvoice = convertEkService.checkEkConvert(invoiceType, checkResult);

        if (ekInvoice != null && !ekInvoice.isEmpty()) {
            logger.info("二开-查验转换结果：{}", ekInvoice);
            isEkFlag = true;
            invoice.putAll(ekInvoice);
        }
        // setType runs after the extension merge so an overridden totalAmount decides the red
        // flag. setProxyMark must run before setProxySalerInfoByRemark, which only acts when
        // proxyMark is "1".
        setType(invoice);
        setProxyMark(invoice);
        String totalTaxAmount = invoice.getString("totalTaxAmount");
        // totalTaxAmount is read as a string and rewritten as the value returned by
        // BigDecimalUtil.transDecimal.
        BigDecimal finalVal = BigDecimalUtil.transDecimal(totalTaxAmount);
        invoice.put("totalTaxAmount", finalVal);
        setProxySalerInfoByRemark(invoice);
        Class itemClazz = null;

        // For train-ele results the flag makes convertCheckItems store rows under "goodsItems",
        // built with AirEleAndTrainGoodsItems instead of the type's item class.
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            invoice.put("convertGoodItemsFlag", "1");
            itemClazz = AirEleAndTrainGoodsItems.class;
        } else {
            itemClazz = InputInvoiceTypeEnum.getItemClazzByCode(invoiceType);
        }

        // Rows come from the caller's itemsKey; a missing array leaves the invoice without items.
        JSONArray itemsArray = checkResult.getJSONArray(itemsKey);
        convertCheckItems(invoice, itemClazz, itemsArray, isEkFlag, ekInvoice);
        // For air-ele results the first pass above wrote "items", because the flag was not yet
        // set. This second pass converts the separate "goodsItems" array of the source into
        // "goodsItems" with the flag now set.
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            invoice.put("convertGoodItemsFlag", "1");
            JSONArray goodsItemsArray = checkResult.getJSONArray("goodsItems");
            itemClazz = AirEleAndTrainGoodsItems.class;
            convertCheckItems(invoice, itemClazz, goodsItemsArray, isEkFlag, ekInvoice);
        }
        // 转换结果无发票类型时，使用传入的发票类型
        if (invoice.get("invoiceType") == null) {
            invoice.put("invoiceType", invoiceType);
        }
        // fastjson binds the assembled field-name map to the entity class, so keys without a
        // matching property are dropped here.
        return JSONObject.toJavaObject(invoice, entityClazz);
    }

    /**
     * Converts each raw item row with CheckConvert keys and stores the list on the invoice;
     * nothing happens when the item class or the array is null. It reads "type", which setType
     * must already have written, to choose discount marking.
     */
    private static void convertCheckItems(JSONObject invoice, Class itemClazz, JSONArray itemsArray,
            boolean isEkFlag, JSONObject ekInvoice) {
        String type = invoice.getString("type");
        if (itemClazz != null && itemsArray != null) {
            JSONArray itemsConvertArray = new JSONArray();
            JSONArray ekItems = null;
            if (isEkFlag) {
                ekItems = ekInvoice.getJSONArray("items");
                logger.info("二开-查验转换明细结果：{}", ekItems);
            }
            for (int j = 0; j < itemsArray.size(); j++) {
                JSONObject invoiceItem = ConvertFieldUtil.convert(itemClazz, itemsArray.getJSONObject(j), CHECK);
                try {
                    // Extension rows are matched by index. An index past the end of ekItems, or a
                    // non-object row, throws and is logged, and the base-converted row is kept.
                    if (ekItems != null) {
                        invoiceItem.putAll(ekItems.getJSONObject(j));
                    }
                } catch (Exception e) {
                    logger.info("二开转换明细合并出错：", e);
                }
                dealItemInfo(invoiceItem);
                itemsConvertArray.add(invoiceItem);
            }
            // Discount types are set only after all rows exist, because each row's type depends on
            // the next row's amount.
            setDisCountType(itemsConvertArray, type);
            // "1" sends rows to "goodsItems"; otherwise they go to "items".
            if ("1".equals(invoice.getString("convertGoodItemsFlag"))) {
                invoice.put("goodsItems", itemsConvertArray);
            } else {
                invoice.put("items", itemsConvertArray);
            }
        }
    }

    /**
     * 判断是否为红票
     * 
     * @param invoice
     */
    private static void setType(JSONObject invoice) {
        BigDecimal totalAmount = invoice.getBigDecimal("totalAmount");
        invoice.put("type", "0");
        if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) < 0) {
            invoice.put("type", "1");
        }
    }

    /**
     * 设置发票的代开标识
     * 
     * @param invoice
     */
    private static void setProxyMark(JSONObject invoice) {
        String proxyMark = invoice.getString("proxyMark");
        if (StringUtils.isEmpty(proxyMark)) {
            String salerName = invoice.getString("salerName");
            String remark = invoice.getString("remark");
            if (remark != null
                    && (remark.contains("代开发票税务机构名称") || remark.contains("代开发票税务机构代码"))) {
                invoice.put("proxyMark", "1");
                return;
            }
            if (StringUtils.isEmpty(salerName)) {
                invoice.put("proxyMark", "0");
            } else if (salerName.contains("国家税务") || salerName.contains("代开")) {
                invoice.put("proxyMark", "1");
            } else {
                invoice.put("proxyMark", "0");
            }
        }
    }

    /**
     * 根据备注里的代开企业名称设置销售方信息
     * 
     * @param invoice 发票信息
     */
    public static void setProxySalerInfoByRemark(JSONObject invoice) {
        String proxyMark = invoice.getString("proxyMark");
        String salerTaxNo = "";
        String salerName = "";
        if ("1".equals(proxyMark)) {
            String remark = invoice.getString("remark");
            boolean proxyTaxInstitute = false;
            if (StringUtils.isNotEmpty(remark)) {
                // Searches run on the value returned by StringRegUtils.chineseCharToEnglishChar,
                // and the company tax-number marker below ends with an ASCII colon.
                remark = StringRegUtils.chineseCharToEnglishChar(remark);
                if (remark.contains("代开企业名称")) {
                    // The tax number is the text between the company tax-number marker and the
                    // company-name marker. The name is everything after the last company-name
                    // marker, with colons removed, cut at StringRegUtils.getEndIndex.
                    salerTaxNo = kd.bos.dataentity.utils.StringUtils.substringBetween(remark,
                            "代开企业税号:", "代开企业名称");
                    salerTaxNo = StringRegUtils.filterChar(salerTaxNo);
                    salerName = kd.bos.dataentity.utils.StringUtils.substringAfterLast(remark, "代开企业名称")
                            .replaceAll(":", "");
                    int endIndex = StringRegUtils.getEndIndex(salerName);
                    salerName = salerName.substring(0, endIndex);

                    if (StringUtils.isNotEmpty(salerTaxNo) && StringUtils.isNotEmpty(salerName)) {
                        if (salerName.contains("国家税务")) {
                            proxyTaxInstitute = true;
                        }
                        salerTaxNo = salerTaxNo.trim();
                        // Trimming and the 80-character cap apply only when both parsed values are
                        // non-empty. A longer name is cut to its first 80 characters without
                        // trimming, while a shorter one is trimmed.
                        if (salerName.length() > 80) {
                            salerName = salerName.substring(0, 80);
                        } else {
                            salerName = salerName.trim();
                        }
                    }
                }
                // The tax-authority block runs after the company block and overwrites its values
                // when both markers appear. It also sets proxyTaxInstitute whether or not parsing
                // succeeds. Here colons are removed after the getEndIndex cut, not before.
                if (remark.contains("代开发票税务机构名称")) {
                    proxyTaxInstitute = true;
                    salerTaxNo = kd.bos.dataentity.utils.StringUtils.substringBetween(remark,
                            "代开发票税务机构代码", "代开发票税务机构名称");
                    salerTaxNo = StringRegUtils.filterAllChar(salerTaxNo);
                    salerName = kd.bos.dataentity.utils.StringUtils.substringAfterLast(remark,
                            "代开发票税务机构名称");
                    int endIndex = StringRegUtils.getEndIndex(salerName);
                    salerName = salerName.substring(0, endIndex).replaceAll(":", "");

                    if (StringUtils.isNotEmpty(salerTaxNo) && StringUtils.isNotEmpty(salerName)) {
                        salerTaxNo = salerTaxNo.trim();
                        if (salerName.length() > 80) {
                            salerName = salerName.substring(0, 80);
                        } else {
                            salerName = salerName.trim();
                        }
                    }
                }
            }
            // A config value of "1" means the saler fields are replaced by the parsed proxy
            // values. A parsed tax authority forces "0", so its values never replace the saler.
            String proxyMarkRemakeStr = RimConfigUtils.getConfig("rim_recog_check", "proxymarkremake");
            String originalSalerTaxNo = invoice.getString("originalSalerTaxNo");
            String originalSalerName = invoice.getString("originalSalerName");
            // 代开机构不替换
            if (proxyTaxInstitute) {
                proxyMarkRemakeStr = "0";
            }
            if (!"1".equals(proxyMarkRemakeStr)) {
                // Original saler values are restored only when both the original tax number and
                // the original name are non-empty.
                if (StringUtils.isNotEmpty(originalSalerTaxNo)
                        && StringUtils.isNotEmpty(originalSalerName)) {
                    invoice.put("salerTaxNo", originalSalerTaxNo);
                    invoice.put("salerName", originalSalerName);
                }
            } else {
                // Replacement depends only on a non-empty parsed name, so the saler tax number can
                // be set to "" when the tax number could not be parsed.
                if (StringUtils.isNotEmpty(salerName)) {
                    invoice.put("salerTaxNo", salerTaxNo);
                    invoice.put("salerName", salerName);
                }
            }
            // Written whenever proxyMark is "1", as "" when nothing was parsed.
            invoice.put("proxySalerTaxNo", salerTaxNo);
            invoice.put("proxySalerName", salerName);
        }
    }

    /**
     * Assigns discountType per row: 1 for a row with a negative detailAmount, 2 for a row whose
     * next row is negative, and 0 otherwise. Red invoices (type "1") and single-row arrays get 0
     * throughout. For example, amounts 100, -10, 50 give 2, 1, 0. An empty array is left
     * unchanged.
     */
    public static void setDisCountType(JSONArray invoiceItemArray, String type) {
        for (int i = 0; i < invoiceItemArray.size(); i++) {
            JSONObject item = invoiceItemArray.getJSONObject(i);
            if ("1".equals(type)) {
                item.put("discountType", 0);
            } else {
                // 只有一条明细时默认正常行
                if (invoiceItemArray.size() == 1) {
                    item.put("discountType", 0);
                } else {
                    if (i == invoiceItemArray.size() - 1) {
                        // The last row has no successor, so it can only be 1 or 0.
                        if (StringUtils.isNotEmpty(item.getString("detailAmount"))
                                && item.getBigDecimal("detailAmount").compareTo(BigDecimal.ZERO) < 0) {
                            item.put("discountType", 1);
                        } else {
                            item.put("discountType", 0);
                        }
                    } else {
                        // A negative row is marked 1 even when the next row is also negative; the
                        // check for 2 is reached only for non-negative rows.
                        if (StringUtils.isNotEmpty(item.getString("detailAmount"))
                                && item.getBigDecimal("detailAmount").compareTo(BigDecimal.ZERO) < 0) {
                            item.put("discountType", 1);
                        } else if (StringUtils
                                .isNotEmpty(invoiceItemArray.getJSONObject(i + 1).getString("detailAmount"))
                                && invoiceItemArray.getJSONObject(i + 1).getBigDecimal("detailAmount")
                                        .compareTo(BigDecimal.ZERO) < 0) {
                            item.put("discountType", 2);
                        } else {
                            item.put("discountType", 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 发票识别转换成对应发票实体-初步筛选，一次性转换所有发票
     * 
     * @param entityList 转换后的发票实体
     * @param recognitionArray 识别结果
     * @param itemsKey 商品明细key <br>
     *            tips: 完税凭证的商品明细从taxPaidProofItems接收
     */
    public static void convertRecognitionEntity(List entityList, JSONArray recognitionArray,
            String... itemsKey) {
        if (recognitionArray == null || recognitionArray.size() == 0) {
            return;
        }
        for (int i = 0; i < recognitionArray.size(); i++) {
            JSONObject invoiceInfo = recognitionArray.getJSONObject(i);
            if (invoiceInfo != null) {
                Long invoiceType = invoiceInfo.getLong("invoiceType");
                // Tax proof items are looked for under "taxPaidProofItems" before "items"; other
                // invoices keep the caller's keys.
                String[] keys = itemsKey;
                if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
                    keys = new String[] { "taxPaidProofItems", "items" };
                }
                Class entityClazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
                if (entityClazz != null) {
                    // Base conversion with RecognitionConvert keys, overlaid by the extension
                    // result. Unlike the check path, setType is not called here.
                    JSONObject invoice = ConvertFieldUtil.convert(entityClazz, invoiceInfo, RECOGNITION);

                    // 优先级：识别结果 <<< 二开转换结果
                    boolean isEkFlag = false;
                    InvoiceConvertEkService convertEkService = EkServiceFactory.getInvoiceConvertEkService();
                    JSONObject ekInvoice = convertEkService.recognitionEkConvert(invoiceType, invoiceInfo);
                    if (ekInvoice != null && !ekInvoice.isEmpty()) {
                        isEkFlag = true;
                        logger.info("二开-识别转换结果：{}", ekInvoice);
                        invoice.putAll(ekInvoice);
                    }

                    setProxyMark(invoice);
                    setProxySalerInfoByRemark(invoice);

                    Set<String> keySet = invoice.keySet();
                    // Every top-level key containing "Amount" with a non-null, non-empty value is
                    // passed through transDecimal. This runs after the extension merge, so
                    // overridden amounts are normalized too.
                    keySet.forEach(f -> {
                        if (f.contains("Amount") && invoice.get(f) != null && !"".equals(invoice.get(f))) {
                            invoice.put(f, BigDecimalUtil.transDecimal(invoice.get(f)));
                        }
                    });
                    JSONArray itemsArray = null;
                    // The first key whose array exists wins. A tax proof carrying both arrays
                    // therefore uses taxPaidProofItems, and an empty varargs call finds no items.
                    if (keys != null) {
                        for (int j = 0; j < keys.length; j++) {
                            itemsArray = invoiceInfo.getJSONArray(keys[j]);
                            if (itemsArray != null) {
                                break;
                            }
                        }
                    }

                    Class itemClazz = InputInvoiceTypeEnum.getItemClazzByCode(invoiceType);
                    // For air tickets the snake_case flag is read first, then the camelCase one.
                    // "1" and "2" are kept, "国际(I)" becomes "2", and anything else, including a
                    // missing flag, becomes "1". A non-empty flights array replaces the items
                    // array found above.
                    if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                        String internationalFlag =
                                StringUtils.isEmpty(invoiceInfo.getString("international_flag")) ?
                                        invoiceInfo.getString("internationalFlag")
                                        : invoiceInfo.getString("international_flag");
                        // 默认国内（C）
                        if ("1".equals(internationalFlag) || "2".equals(internationalFlag)) {
                            invoice.put("internationalFlag", internationalFlag);
                        } else {
                            invoice.put("internationalFlag", "1");
                            if ("国际(I)".equals(internationalFlag)) {
                                invoice.put("internationalFlag", "2");
                            }
                        }
                        if (invoiceInfo.getJSONArray("flights") != null
                                && invoiceInfo.getJSONArray("flights").size() > 0) {
                            itemsArray = invoiceInfo.getJSONArray("flights");
                        }
                    }
                    // 火车票优先使用date_of_issue作为开票日期
                    if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                            && StringUtils.isNotEmpty(invoiceInfo.getString("date_of_issue"))) {
                        // The raw date_of_issue string replaces the converted invoiceDate, so it
                        // skips convert's date handling and is left to the final toJavaObject
                        // binding.
                        invoice.put("invoiceDate", invoiceInfo.getString("date_of_issue"));
                    }

                    // 数电飞机票-开具状态转换
                    if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                        String issuingStatus = invoiceInfo.getString("issuingStatus");
                        if (StringUtils.isNotEmpty(issuingStatus)) {
                            // The Chinese issuing status is mapped once by getInvoiceStateByCN and
                            // written to both issuingStatus and invoiceStatus.
                            String invoiceStateByCN = TaxInvoiceConvertUtil.getInvoiceStateByCN(issuingStatus);
                            invoice.put("issuingStatus", invoiceStateByCN);
                            invoice.put("invoiceStatus", invoiceStateByCN);
                        }
                        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                            try {
                                // When ticketPrice is not positive and invoiceAmount is positive,
                                // ticketPrice takes invoiceAmount, and invoiceAmount becomes
                                // totalAmount minus the tax value that CommonUtils.getJsonValue
                                // finds under taxAmount or totalTaxAmount. For example,
                                // ticketPrice 0, invoiceAmount 1100, totalAmount 1100 and tax
                                // 90.83 give ticketPrice 1100 and invoiceAmount 1009.17. Any
                                // exception is logged with the invoice number and the entity is
                                // still built.
                                if (BigDecimalUtil.transDecimal(invoice.get("ticketPrice"))
                                        .compareTo(BigDecimal.ZERO) <= 0
                                        && BigDecimalUtil.transDecimal(invoice.get("invoiceAmount"))
                                        .compareTo(BigDecimal.ZERO) > 0) {
                                    invoice.put("ticketPrice", invoice.getBigDecimal("invoiceAmount"));

                                    BigDecimal totalAmount = invoice.getBigDecimal("totalAmount");
                                    BigDecimal taxAmount =
                                            CommonUtils.getJsonValue(invoice,
                                                    BigDecimal.class,
                                                    new String[] { "taxAmount", "totalTaxAmount" });
                                    BigDecimal invoiceAmount = totalAmount.subtract(taxAmount);
                                    invoice.put("invoiceAmount", invoiceAmount);
                                }
                            } catch (Exception e) {
                                logger.error("数电飞机票，设置不含税金额报错, 发票号码：" + invoiceInfo.getString("invoiceNo"), e);
                            }
                        }

                    }

                    // 境外发票税率去除%，非数字税率置0
                    if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)) {
                        // Checks taxRate1 through taxRate5. A value with a percent sign is divided
                        // by 100, so "13%" becomes 0.13. A non-numeric value becomes "0", and a
                        // plain number such as "0.06" is left as it is.
                        for (int j = 1; j < 6; j++) {
                            final String taxRate = invoice.getString("taxRate" + j);
                            if (!StringUtils.isEmpty(taxRate)) {
                                if (taxRate.contains("%")) {
                                    String replace = taxRate.replace("%", "");
                                    BigDecimal resultTaxRate =
                                            BigDecimalUtil.transDecimal(replace).divide(new BigDecimal("100"));
                                    invoice.put("taxRate" + j, resultTaxRate);
                                } else if (!isNumeric(taxRate)) {
                                    invoice.put("taxRate" + j, "0");
                                }
                            }
                        }
                        // The raw reference array is copied unconverted from the source, and only
                        // when it is non-empty.
                        final JSONArray originalInvoiceReferences = invoiceInfo
                                .getJSONArray("originalInvoiceReferences");
                        if (originalInvoiceReferences != null && originalInvoiceReferences.size() > 0) {
                            invoice.put("originalInvoiceReferences", originalInvoiceReferences);
                        }
                    }
                    // Same per-row flow as the check path, but rows always land in "items" and no
                    // discount types are assigned.
                    if (itemClazz != null && itemsArray != null) {
                        JSONArray itemsConvertArray = new JSONArray();
                        JSONArray ekItems = null;
                        if (isEkFlag) {
                            ekItems = ekInvoice.getJSONArray("items");
                            logger.info("二开-识别转换明细结果：{}", ekItems);
                        }
                        for (int j = 0; j < itemsArray.size(); j++) {
                            JSONObject invoiceItem = ConvertFieldUtil.convert(itemClazz, itemsArray.getJSONObject(j),
                                    RECOGNITION);
                            try {
                                if (ekItems != null) {
                                    invoiceItem.putAll(ekItems.getJSONObject(j));
                                }
                            } catch (Exception e) {
                                logger.info("二开转换明细合并出错：", e);
                            }
                            dealItemInfo(invoiceItem);
                            // 境外发票、境外收据明细非数字税率置0
                            if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)
                                    || InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)) {
                                // This runs after dealItemInfo, so a "13%" rate has already become
                                // 0.13 and passes isNumeric; only leftover text such as "N/A" is
                                // zeroed.
                                final String itemTaxRate = invoiceItem.getString("taxRate");
                                if (StringUtils.isNotEmpty(itemTaxRate) && !isNumeric(itemTaxRate)) {
                                    invoiceItem.put("taxRate", "0");
                                }
                            }
                            itemsConvertArray.add(invoiceItem);
                        }
                        invoice.put("items", itemsConvertArray);
                    }
                    // Unknown keys are dropped by the binding; the entity is appended in the order
                    // of the source array.
                    Object entity = JSONObject.toJavaObject(invoice, entityClazz);
                    entityList.add(entity);
                }
            }
        }
    }

    /**
     * Normalizes one converted item row in place: exempt or zero-rate texts, amount fields,
     * percentage rates and a missing goods code.
     */
    private static void dealItemInfo(JSONObject invoiceItem) {
        // 处理商品行税率免税
        String taxRate = invoiceItem.getString("taxRate");
        if (StringUtils.isNotEmpty(taxRate)) {
            // "免税" and "不征" match anywhere in the text, but "零税率" only as the whole value. The
            // rate becomes "0" and zeroTaxRateFlag records the reason as 1, 2 or 3; for example,
            // "免税" gives rate "0" and flag "1".
            if (taxRate.contains("免税") || taxRate.contains("不征")
                    || taxRate.equals("零税率")) {
                invoiceItem.put("taxRate", "0");
                if (taxRate.contains("免税")) {
                    invoiceItem.put("zeroTaxRateFlag", "1");
                } else if (taxRate.contains("不征")) {
                    invoiceItem.put("zeroTaxRateFlag", "2");
                } else if (taxRate.contains("零税率")) {
                    invoiceItem.put("zeroTaxRateFlag", "3");
                }
            }
        }

        Set<String> keySet = invoiceItem.keySet();
        // Every key containing "Amount", plus unitPrice, is passed through transDecimal even when
        // its value is null, unlike the top-level amount pass in the recognition path.
        keySet.stream().forEach(f -> {
            if (f.contains("Amount") || "unitPrice".equals(f)) {
                invoiceItem.put(f, BigDecimalUtil.transDecimal(invoiceItem.get(f)));
            }
        });
        // 商品编码
        String goodsCode = invoiceItem.getString("goodsCode");
        String goodsName = invoiceItem.getString("goodsName");
        // This tests the rate captured before the exemption step, so a replaced exempt text is
        // never divided here; "6%" becomes 0.06.
        if (StringUtils.isNotEmpty(taxRate) && taxRate.contains("%")) {
            String replace = taxRate.replace("%", "");
            invoiceItem.put("taxRate", BigDecimalUtil.transDecimal(replace).divide(new BigDecimal("100")));
        }
        // A goods code is looked up by name only when the code is empty and a name exists; an
        // existing code is never replaced.
        if (StringUtils.isEmpty(goodsCode) && StringUtils.isNotEmpty(goodsName)) {
            invoiceItem.put("goodsCode", GoodsCodeQueryService.getGoodsCodeByName(goodsName));
        }
    }

    /**
     * Accepts any string the BigDecimal constructor parses, such as "-0.5" or "1E3". It returns
     * false for empty input and for texts such as "13%".
     */
    private static boolean isNumeric(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        try {
            new BigDecimal(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 根据注释，转换字段
     * 
     * @param entityClazz 发票实体
     * @param invoiceInfo 发票信息
     * @param convertType 转换类型 1：识别 2：查验
     * @return
     */
    public static JSONObject convert(Class entityClazz, JSONObject invoiceInfo, String convertType) {
        JSONObject invoice = new JSONObject();
        Map<String, String[]> relationMap = Maps.newHashMap();
        if (RECOGNITION.equals(convertType)) {
            relationMap = getFieldRecognitionRelation(entityClazz);
        } else if (CHECK.equals(convertType)) {
            relationMap = getFieldCheckRelation(entityClazz);
        }
        for (Map.Entry<String, Object> entries : invoiceInfo.entrySet()) {
            String key = entries.getKey();
            Object value = entries.getValue();
            // 根据注释的值，进行匹配
            for (Map.Entry<String, String[]> entry : relationMap.entrySet()) {
                String[] annotationKeys = entry.getValue();
                List<String> list = Arrays.asList(annotationKeys);
                if (list.contains(key)) {
                    // 进行取值
                    String fieldName = entry.getKey();
                    Object modelValue = invoice.get(entry.getKey());
                    // A value whose toString is empty counts as missing, so a later alias can
                    // still replace "".
                    boolean isEmpty = modelValue == null
                            || StringUtils.isEmpty(modelValue.toString());
                    // 已有值时不覆盖
                    if (isEmpty) {
                        Field f = null;
                        try {
                            // The lookup mirrors the relation scan: first the class itself, then
                            // its direct superclass. Both failing leaves f null and the value is
                            // discarded.
                            f = entityClazz.getDeclaredField(fieldName);
                        } catch (Exception e) {
                            try {
                                f = entityClazz.getSuperclass().getDeclaredField(fieldName);
                            } catch (NoSuchFieldException e1) {
                            }
                        }
                        // 如果字段为空，在对象中找不到，则抛弃。
                        if (f != null) {
                            Class<?> type = f.getType();
                            // For Date fields given as strings, everything from the first '.' on
                            // is dropped before TypeUtils.castToDate; this removes fractional
                            // seconds. A failed cast is logged at info level and leaves the field
                            // unset, so a later alias may still fill it.
                            if (type.isAssignableFrom(Date.class) && value instanceof String) {
                                try {
                                    // 去除小数点及其后的部分
                                    String valueDate = (String) value;
                                    if (!StringUtils.isEmpty(valueDate) && valueDate.indexOf('.') != -1) {
                                        valueDate = valueDate.substring(0, valueDate.indexOf('.'));
                                    }
                                    invoice.put(entry.getKey(), TypeUtils.castToDate(valueDate));
                                } catch (Exception e) {
                                    logger.info("日期转换异常[{}]", value);
                                }
                            } else if (type.isAssignableFrom(Date.class) && value instanceof JSONObject) {
                                // Date fields given as an object with year, monthValue,
                                // dayOfMonth, hour, minute and second parts are formatted as
                                // yyyy-MM-dd HH:mm:ss and then cast; missing parts read as 0.
                                try {
                                    JSONObject dateObj = (JSONObject) value;
                                    int year = dateObj.getIntValue("year");
                                    int month = dateObj.getIntValue("monthValue");
                                    int day = dateObj.getIntValue("dayOfMonth");
                                    int hour = dateObj.getIntValue("hour");
                                    int minute = dateObj.getIntValue("minute");
                                    int second = dateObj.getIntValue("second");
                                    String dateStr = String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
                                    invoice.put(entry.getKey(), TypeUtils.castToDate(dateStr));
                                } catch (Exception e) {
                                    logger.info("日期转换异常(LocalDateTime对象)[{}]", value);
                                }
                            } else {
                                invoice.put(entry.getKey(), value);
                            }
                        }
                    }
                }
            }
        }
        return invoice;
    }

    /**
     * 校验非空项
     * 
     * @param recognitionInfo 识别结果
     * @param clazz 实体对象
     * @return true 通过 false 不通过
     */
    public static boolean checkNullValidate(JSONObject recognitionInfo, Class clazz) {
        if (recognitionInfo == null) {
            return false;
        }
        Long invoiceType = recognitionInfo.getLong("invoiceType");
        Map<String, List<String>> result = getNeedCheckList(invoiceType, clazz);
        List<String> needCheckList = result.get("result");
        List<String> superList = result.get("super");
        if (CollectionUtils.isEmpty(needCheckList)) {
            return true;
        }
        List<String> collect = needCheckList.stream()
                .filter(f -> ObjectUtils.isEmpty(recognitionInfo.get(f)))
                .collect(Collectors.toList());
        // 增值税发票不校验父类字段
        if (InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
            collect.removeAll(superList);
        }
        if (!CollectionUtils.isEmpty(collect)) {
            return false;
        }
        return true;
    }

    /**
     * 获取该类型发票需要非空校验的字段
     * 
     * @param invoiceType
     * @param clazz
     * @return
     */
    private static Map<String, List<String>> getNeedCheckList(Long invoiceType, Class clazz) {
        Map<String, List<String>> resultMap = Maps.newHashMap();
        List<String> result = Lists.newArrayList();
        List<String> superResult = Lists.newArrayList();
        if (clazz != null) {
            Class superClazz = clazz.getSuperclass();
            if (superClazz != null) {
                Field[] fields = superClazz.getDeclaredFields();
                for (Field f : fields) {
                    NullValidate fieldAnnotation = f.getDeclaredAnnotation(NullValidate.class);
                    if (fieldAnnotation != null) {
                        String[] exclude = fieldAnnotation.exclude();
                        boolean isContains = Arrays.asList(exclude).contains(String.valueOf(invoiceType));
                        // 不是排除的发票类型，需要进行校验
                        if (!isContains) {
                            result.add(f.getName());
                            superResult.add(f.getName());
                        }
                    }
                }
            }
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                NullValidate fieldAnnotation = f.getDeclaredAnnotation(NullValidate.class);
                if (fieldAnnotation != null) {
                    String[] exclude = fieldAnnotation.exclude();
                    boolean isContains = Arrays.asList(exclude).contains(String.valueOf(invoiceType));
                    // 不是排除的发票类型，需要进行校验
                    if (!isContains) {
                        result.add(f.getName());
                    }
                }
            }
        }
        resultMap.put("super", superResult);
        resultMap.put("result", result);
        return resultMap;
    }

    /**
     * 根据标题判断海关缴款书/财政票据电子
     *
     * @param invoiceInfo
     * @return 21 海关缴款书，25 财政票据，0 其他
     */
    public static int checkCustomOrFinancialByTitle(JSONObject invoiceInfo) {
        if (invoiceInfo == null || invoiceInfo.size() == 0) {
            return 0;
        }
        String title = invoiceInfo.getString("title");
        if (StringUtils.isEmpty(title)) {
            return 0;
        }
        String checkCustom = ".*海关.*专用缴款书";
        if (Pattern.matches(checkCustom, title)) {
            return 21;
        }
        String checkFinancial = ".*票据[(]?电子[)]?";
        if (Pattern.matches(checkFinancial, title)) {
            return 25;
        }
        return 0;
    }

    /**
     * 发票信息规范一下
     * 
     * @param invoiceInfo
     */
    public static void getStandardInvoice(JSONObject invoiceInfo) {
        // 发票校验码规范
        String checkCode = invoiceInfo.getString("checkCode");
        // A check code longer than six characters keeps only its last six; a 20-character code
        // keeps characters 15 through 20.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
            invoiceInfo.put("checkCode", checkCode.substring(checkCode.length() - 6));
        }
        // 发票号码规范
        String invoiceNo = invoiceInfo.getString("invoiceNo");
        Long invoiceType = invoiceInfo.getLong("invoiceType");
        // Oversea receipts, oversea invoices and isEleInvoice types keep their number. Other types
        // with a number longer than 32 characters keep its first 8.
        if (!InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.isEleInvoice(invoiceType) && StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() > 32) {
            invoiceNo = invoiceNo.substring(0, 8);
            invoiceInfo.put("invoiceNo", invoiceNo);
        }
        // 备注规范一下
        String remark = invoiceInfo.getString("remark");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(remark)) {
            // The remark is replaced by the result of StringRegUtils.filterNoSplitChar.
            invoiceInfo.put("remark", StringRegUtils.filterNoSplitChar(remark));
        }
        // 像素规范一下
        String pixel = invoiceInfo.getString("invoiceInfo");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(pixel)) {
            pixel = pixel.replace("[", "").replace("]", "");
            invoiceInfo.put("pixel", pixel);
        }
    }

    /**
     * 合并、转换查验结果的部分字段
     * 
     * @param cyjgObj
     * @param invoiceType
     */
    public static void mixLqPartField(JSONObject cyjgObj, Long invoiceType) {
        if (cyjgObj == null) {
            return;
        }
        String kjlx = cyjgObj.getString("kjlx");
        // "1" becomes "0" and "2" becomes "1"; any other value, including a missing one, is left
        // as it is.
        if ("1".equals(kjlx)) {
            cyjgObj.put("kjlx", "0");
        } else if ("2".equals(kjlx)) {
            cyjgObj.put("kjlx", "1");
        }
        // 购买方开户行、账号合并
        if (StringUtils.isNotEmpty(cyjgObj.getString("gmfkhh"))
                || StringUtils.isNotEmpty(cyjgObj.getString("gmfzh"))) {
            cyjgObj.put("gmfkhh", getSafeStr(cyjgObj.getString("gmfkhh")) + getSafeStr(cyjgObj.getString("gmfzh")));
        }
        if (StringUtils.isNotEmpty(cyjgObj.getString("xsfkhh"))
                || StringUtils.isNotEmpty(cyjgObj.getString("xsfzh"))) {
            cyjgObj.put("xsfkhh", getSafeStr(cyjgObj.getString("xsfkhh")) + getSafeStr(cyjgObj.getString("xsfzh")));
        }
        // 地址、电话合并，数电火车票、飞机票字段不同
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            InvoiceDownService.mergeData(cyjgObj, "gmfdz", "gmflxdh");
            InvoiceDownService.mergeData(cyjgObj, "xsfdz", "xsflxdh");
        } else {
            InvoiceDownService.mergeData(cyjgObj, "xhfdz", "xsfdh");
            InvoiceDownService.mergeData(cyjgObj, "gmfdz", "gmfdh");
        }

        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            InvoiceDownService.converTrainEleInvocie(cyjgObj);
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            InvoiceDownService.converAirEleInvocie(cyjgObj);
        } else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
            InvoiceDownService.convertToll(cyjgObj);
        } else if (InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
            InvoiceDownService.convertTollELe(cyjgObj);
        } else if (InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)) {
            // Each roll row copies xm, hsdj and hsje into hwhyslwfwmc, dj and je, so the generic
            // row keys carry the tax-inclusive values.
            JSONArray hwxx = cyjgObj.getJSONArray("hwxx");
            if (!CollectionUtils.isEmpty(hwxx)) {
                for (int i = 0; i < hwxx.size(); i++) {
                    hwxx.getJSONObject(i).put("hwhyslwfwmc", hwxx.getJSONObject(i).get("xm"));
                    hwxx.getJSONObject(i).put("dj", hwxx.getJSONObject(i).get("hsdj"));
                    hwxx.getJSONObject(i).put("je", hwxx.getJSONObject(i).get("hsje"));
                }
            }
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            // Used-car results take fphm from zzfphm and jshj from cjhj through transDecimal,
            // overwriting any existing values.
            cyjgObj.put("fphm", cyjgObj.getString("zzfphm"));
            cyjgObj.put("jshj", BigDecimalUtil.transDecimal(cyjgObj.get("cjhj")));
        }
    }

    /**
     * null转为空字符串
     * 
     * @param val
     * @return
     */
    public static String getSafeStr(String val) {
        if (val == null) {
            return "";
        }
        return val;
    }

}
