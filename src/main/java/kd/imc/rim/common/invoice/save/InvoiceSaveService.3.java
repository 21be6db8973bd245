package kd.imc.rim.common.invoice.save;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSaveService {

    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);
    protected Long invoiceType;
    private String calculateDeductionFlag;

    public void updateInvoiceStatusByRedRemark(Long invoiceType, DynamicObject mainObject, JSONObject invoiceJson) {
        String remark = mainObject.getString("remark");
        BigDecimal totalAmount = mainObject.getBigDecimal("total_amount");
        // Only a negative total goes on to update a blue invoice. Zero or positive totals return
        // at once.
        if (totalAmount.compareTo(BigDecimal.ZERO) >= 0) {
            return;
        }

        if (Arrays.asList(InputInvoiceTypeEnum.getRedInvoiceType()).contains(invoiceType)) {
            String invoiceCode = invoiceJson.getString("originalInvoiceCode");
            String invoiceNo = invoiceJson.getString("originalInvoiceNo");
            if (StringUtils.isNotEmpty(remark)) {
                remark = remark.replaceAll("：", ":");
                if (StringUtils.isEmpty(invoiceNo)) {
                    invoiceNo = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "号码");
                }

                if (StringUtils.isEmpty(invoiceCode)) {
                    invoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "原蓝票代码");
                    if (StringUtils.isEmpty(invoiceCode)) {
                        invoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "发票代码");
                    }
                }
            }

            logger.info("红字发票更新对应蓝字发票发票状态-获取的代码，号码:{},{}", invoiceCode, invoiceNo);

            if (StringUtils.isEmpty(invoiceNo)) {
                return;
            }
            try {
                DynamicObject invoice = null;

                QFilter noFilter = new QFilter("invoice_no", "=", invoiceNo);
                QFilter codeFilter = null;
                // A 20-character number is matched by number alone, and codeFilter stays null. Any
                // other length also needs the invoice code, and without it nothing is updated.
                if (invoiceNo.length() != 20) {
                    if (StringUtils.isEmpty(invoiceCode)) {
                        return;
                    }
                    codeFilter = new QFilter("invoice_code", "=", invoiceCode);
                }
                DynamicObject[] invoiceInfos =
                    BusinessDataServiceHelper.load("rim_invoice", "invoice_type, total_amount, invoice_status, invoice_info,authenticate_flag,effective_tax_amount,transport_deduction,deduction_flag,ext_info,agric_handle_status,modifytime,serial_no",
                            new QFilter[] { noFilter, codeFilter });
                if (invoiceInfos.length == 0) {
                    return;
                }
                DynamicObject mainInvoice = invoiceInfos[0];
                String invoiceStatus = mainInvoice.getString("invoice_status");
                // A blue invoice already at "8" is left as it is, with no relation row, save or
                // log.
                if (!"8".equals(invoiceStatus)) {

                    DynamicObject redBlueRelation = getRedBlueRelationDynamic(invoiceCode, invoiceNo, invoiceJson);
                    redBlueRelation.set("red_total_amount", totalAmount);
                    SaveServiceHelper.save(new DynamicObject[] { redBlueRelation });

                    Long blueInvoiceType = mainInvoice.getDynamicObject("invoice_type").getLong("id");
                    String entityName = InputInvoiceTypeEnum.getEntity(blueInvoiceType);

                    String serialNo = mainInvoice.getString("serial_no");
                    QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
                    // The type-specific record is found by the blue invoice's serial_no. If none
                    // is found, invoice stays null and only the rim_invoice row is changed.
                    DynamicObject entityObj = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{serialFilter});
                    if (entityObj != null) {
                        invoice = BusinessDataServiceHelper.loadSingle(entityObj.get("id"), entityName);
                    }

                    BigDecimal blueTotalAmount = mainInvoice.getBigDecimal("total_amount");
                    String invoiceInfo = mainInvoice.getString("invoice_info");
                    // When the first test fails, the else-if test is always true, so the status
                    // always ends up as "8" or "7" here.
                    if (blueTotalAmount.add(totalAmount).compareTo(BigDecimal.ZERO) <= 0) {
                        invoiceStatus = "8";
                    }else if (blueTotalAmount.add(totalAmount).compareTo(BigDecimal.ZERO) > 0) {
                        // Example: blue 100, an earlier red -30 already recorded, and this red
                        // -70. The direct sum is 100 + -70 = 30, which gives "7". The relation sum
                        // is -30 + -70 = -100, and -100 + 100 = 0, which gives "8".
                        invoiceStatus = "7";
                        // 查红蓝发票关系表，计算红字总额
                        QFilter blueInvoiceNo = new QFilter("blue_invoice_no", "=", invoiceNo);
                        QFilter blueInvoiceCode = null;
                        // 发票号码长度不等于20说明发票代码肯定不为空
                        if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() != 20) {
                            blueInvoiceCode = new QFilter("blue_invoice_code", "=", invoiceCode);
                        }
                        DynamicObjectCollection relations = QueryServiceHelper.query("rim_redblue_relation",
                                "red_total_amount", new QFilter[] { blueInvoiceNo, blueInvoiceCode });
                        if (relations.size() > 0) {
                            BigDecimal redTotalAmountSum = relations.stream().map(m -> m.getBigDecimal("red_total_amount"))
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                            if (redTotalAmountSum.add(blueTotalAmount).compareTo(BigDecimal.ZERO) <= 0) {
                                invoiceStatus = "8";
                            }

                        }
                    }
                    mainInvoice.set("modifytime", new Date());
                    mainInvoice.set("invoice_status", invoiceStatus);

                    mainInvoice.set("invoice_info", setInvoiceStatusIcon(invoiceInfo, invoiceStatus));
                    // 红字发票，发票状态红冲/作废，置抵扣状态为不抵扣，清空有效抵扣税额
                    if ("8".equals(invoiceStatus)) {
                        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                            /*校验农产品收购发票状态*/
                            String deductValue;
                            // With agric_handle_status set, the deduct value comes from
                            // authenticate_flag. Otherwise it comes from transport_deduction.
                            if (StringUtils.isNotEmpty(mainInvoice.getString("agric_handle_status"))) {
                                deductValue = mainInvoice.getString("authenticate_flag");
                            } else {
                                deductValue = mainInvoice.getString("transport_deduction");
                            }
                            setRedEffectiveTaxAmount(mainInvoice, deductValue);
                            // invoice may be null here. setRedEffectiveTaxAmount returns early on
                            // null.
                            setRedEffectiveTaxAmount(invoice, deductValue);
                            // The ext-info deduction flag is written on the rim_invoice row only.
                            this.setExtInfo(mainInvoice, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, "0");
                        } else if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                            String deductValue = mainInvoice.getString("authenticate_flag");
                            setRedEffectiveTaxAmount(mainInvoice, deductValue);
                            setRedEffectiveTaxAmount(invoice, deductValue);
                            this.setExtInfo(mainInvoice, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, "0");
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[] { mainInvoice });
                    if (invoice != null) {
                        invoice.set("invoice_status", invoiceStatus);
                        invoice.set("modifytime", new Date());
                        SaveServiceHelper.save(new DynamicObject[] { invoice });

                        // Check results are cleared only when the type-specific record was found
                        // and saved.
                        deleteCheckCache(invoiceCode, invoiceNo);
                    }

                    JSONObject logInfo = new JSONObject();
                    logInfo.put("trace", RequestContext.get().getTraceId());
                    logInfo.put("invoiceStatus", invoiceStatus);
                    logInfo.put("operate", ResManager.loadKDString("保存红字发票更新对应蓝票状态", "InvoiceSaveService_3",
                            "imc-rim-common", new Object[]{}));
                    logInfo.put("deductionFlag", mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org"));
                    InvoiceLog.insert("save", serialNo, logInfo.toJSONString(), orgId, "", invoiceJson.getString("collect_type"));
                }
            } catch (Exception e) {
                logger.info("红字发票更新对应蓝字发票发票状态失败", e);
            }
        }
    }

    /**
     * The code filter is added only when a code is present, so a 20-character number with no code
     * deletes by number alone.
     */
    private void deleteCheckCache(String invoiceCode, String invoiceNo) {
        QFilter filter1 = null;
        QFilter filter2 = new QFilter("invoice_no", "=", invoiceNo);
        if (StringUtils.isNotEmpty(invoiceCode)) {
            filter1 = new QFilter("invoice_code", "=", invoiceCode);
            filter2 = filter2.and(filter1);
        }
        DeleteServiceHelper.delete("rim_check_result", filter2.toArray());
    }

    /**
     * The deduction flag is always set to "0". The effective tax amount is zeroed only when
     * deductValue is "0" or empty; any other value keeps it.
     */
    private void setRedEffectiveTaxAmount(DynamicObject dynamicObject, String deductValue) {
        if (dynamicObject == null) {
            return;
        }
        dynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
        if ("0".equals(deductValue) || StringUtils.isEmpty(deductValue)) {
            // 不可抵扣或可抵扣不抵扣类型
            dynamicObject.set("effective_tax_amount", BigDecimal.ZERO);
        }
    }

    /**
     * Returns the existing red/blue relation row or a new, unsaved one. Code filters are added
     * only for numbers not 20 characters long, the same rule as the blue invoice lookup.
     */
    private DynamicObject getRedBlueRelationDynamic(String blueInvoiceCode, String blueInvoiceNo, JSONObject invoiceJson) {

        String redInvoiceCode = invoiceJson.getString("invoiceCode");
        String redInvoiceNo = invoiceJson.getString("invoiceNo");

        QFilter blueCodeFilter = null;
        if (StringUtils.isNotEmpty(blueInvoiceNo) && blueInvoiceNo.length() != 20) {
            blueCodeFilter = new QFilter("blue_invoice_code", "=", blueInvoiceCode);
        }

        QFilter redCodeFilter = null;
        if (StringUtils.isNotEmpty(redInvoiceNo) && redInvoiceNo.length() != 20) {
            redCodeFilter = new QFilter("red_invoice_code", "=", redInvoiceCode);
        }
        QFilter blueNoFilter = new QFilter("blue_invoice_no", "=", blueInvoiceNo);
        QFilter redNoFilter = new QFilter("red_invoice_no", "=", redInvoiceNo);
        DynamicObject[] relations = BusinessDataServiceHelper.load("rim_redblue_relation", MetadataUtil.getFields("rim_redblue_relation"), new QFilter [] {blueCodeFilter, blueNoFilter, redCodeFilter, redNoFilter});
        if (relations.length > 0) {
            return relations[0];
        }
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_redblue_relation");
        relation.set("blue_invoice_code", blueInvoiceCode);
        relation.set("blue_invoice_no", blueInvoiceNo);
        relation.set("red_invoice_code", redInvoiceCode);
        relation.set("red_invoice_no", redInvoiceNo);
        return relation;
    }

    /**
     * Empty items are dropped, every item containing "st_" becomes "st_" + status, and a comma
     * follows each item. Example: "a,st_7,,b" with status "8" gives "a,st_8,b,". With no "st_"
     * item none is added, and a null or empty input gives "".
     */
    private String setInvoiceStatusIcon(String invoiceInfo, String invoiceStatus) {

        StringBuilder infoString = new StringBuilder();
        if (StringUtils.isNotEmpty(invoiceInfo)) {
            String[] info = invoiceInfo.split(",");
            for (String str : info) {
                // 过滤已配置状态值
                if (StringUtils.isEmpty(str)) {
                    continue;
                }
                if (str.contains("st_")) {
                    str = "st_" + invoiceStatus;
                }
                infoString.append(str).append(',');
            }
        }
        return infoString.toString();
    }

    /**
     * Sets calculateDeductionFlag to "0" for a buyer tax number that is not a company one, for
     * types needing a check other than used car, air and train e-invoices. It never sets any other
     * value.
     */
    private void setPersonInvoiceDeductionFlag(DynamicObject mainObject) {
        if (InputInvoiceTypeEnum.needCheck(invoiceType)
                && !InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
        ) {
            boolean isCompanyTaxNo = VerifyUtil.isComapnyTaxNo(mainObject.getString("buyer_tax_no"));
            if (!isCompanyTaxNo) {
                calculateDeductionFlag = "0";
            }
        }
    }

    @Deprecated
    private void setDiscountInfo(Long invoiceType, JSONObject invoiceJson, DynamicObject mainObject) {
    }

    /**
     * Saves of the same invoice key are serialised by a distributed lock. If the lock is not won
     * within tryLock(100), REPEAT_SAVE_INVOICE is thrown. Try-with-resources releases the lock.
     */
    public InvoiceSaveResult saveUncheckInvoice(JSONObject invoiceJson, String recource) {

        String lockKey = getLockKey(invoiceJson);

        if (!StringUtils.isEmpty(lockKey)) {

            try (DLock lock = DLock.create("rim.invoiceSave" + lockKey, "saveInvoice")) {
                if (!lock.tryLock(100)) {
                    logger.info("同一发票不能并发入库{}", lockKey);
                    throw new MsgException(ErrorType.REPEAT_SAVE_INVOICE.getCode(), ErrorType.REPEAT_SAVE_INVOICE.getName(), lockKey);
                }
                InvoiceSaveResult result = saveUncheckInvoiceNew(invoiceJson, recource);
                result.setInvoiceUniqueKey(lockKey);
                result.setSaveMethod(InvoiceSaveConstant.SAVE_METHOD_SAVEUNCHECK);
                return result;
            }

        }
        // With no lock key the save runs unlocked, and no unique key is set on the result.
        InvoiceSaveResult result = saveUncheckInvoiceNew(invoiceJson, recource);
        result.setSaveMethod(InvoiceSaveConstant.SAVE_METHOD_SAVEUNCHECK);
        return result;
    }

}
