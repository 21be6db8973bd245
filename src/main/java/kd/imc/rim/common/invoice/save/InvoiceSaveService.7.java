package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 发票保存服务
 */
public class InvoiceSaveService {

    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);

    /**
     * This is read by setDeductionFlag, setAgricData and updateTranFlag, so it must be set before
     * they run. setDownAgricData uses its own parameter instead.
     */
    protected Long invoiceType;

    /**
     * 是否可抵扣
     */
    private String calculateDeductionFlag;

    /**
     * 计算抵扣标识(用于拓展字段上的抵扣标识)
     * 
     * @param invoiceJson 发票json
     */
    public void setDeductionFlag(JSONObject invoiceJson, DynamicObject mainDynamicObject) {
        // true:修改发票按原值不动
        boolean modifyDFFlag = false;
        // 征税方式
        String collectType = invoiceJson.getString("collect_type");
        // Any exception in the lookup is swallowed. The cached flag keeps its previous value and
        // modifyDFFlag stays false.
        try {
            // The flag is cached on the instance. Once any call sets it, later calls skip this
            // lookup and reuse it, so the value carries over to every later invoice handled by the
            // same instance.
            if (calculateDeductionFlag == null) {
                // 修改抵扣标识
                String modifyDeductionFlag = getModifyDeductionFlag(mainDynamicObject);
                // 是否可抵扣
                calculateDeductionFlag = modifyDeductionFlag == null
                    ? getBillDeductionFlag(mainDynamicObject, collectType)
                    : modifyDeductionFlag;
                // This is true only when this call found a non-null flag itself. A value cached by
                // an earlier call leaves it false, so the stored field is not reread and the
                // extension field is rewritten at the end.
                if (calculateDeductionFlag != null) {//表示原单抵扣标识正常
                    modifyDFFlag = true;
                }
            }
        } catch (Exception e) {

        }

        // 原单可抵扣，修改发票不在改变抵扣标识
        if (modifyDFFlag) {
            // The stored field value replaces the flag just found, and it may be null. When it is
            // null, the type branches below calculate a flag again.
            calculateDeductionFlag = mainDynamicObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG);
        }

        // 是否可抵扣
        String deduction_flag = calculateDeductionFlag;
        // 强制类不得抵扣及退税发票
        if (deduction_flag == null) {
            // This is checked only when no flag was found. Setting "0" makes every type branch
            // below skip its own calculation.
            boolean isForceNonDeductible = DeductionConstant.isForceNonDeductibleInvoice(invoiceJson);
            if (isForceNonDeductible) {
                logger.info("强制类不得抵扣及退税发票");
                deduction_flag = "0";
            }
        }

        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("org"));
        // 普票分支(包括纸质普票)
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)) {
            // 认证状态
            String authenticateFlag = invoiceJson.getString("authenticateFlag");
            String authenticate_flag = mainDynamicObject.getString("authenticate_flag");// 认证状态
            // 是否是金税
            boolean goldInvoice = DeductionConstant.isGoldInvoice(invoiceJson);
            // 有农产品附件状态、税盘采集且有认证状态、或已是认证状态时，当作农产品处理
            boolean isAgric = haveAgricHandleStatus(mainDynamicObject)
                || (StringUtils.isNotEmpty(authenticateFlag)
                    && CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType))
                || DeductionConstant.isAuthStatus(authenticate_flag);
            // The calculated result is cached even when it is null. A paper ordinary invoice that
            // is neither gold tax nor agricultural gets no flag here.
            if (deduction_flag == null) {
                if (!goldInvoice && !isAgric) {
                    if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                        deduction_flag = DeductionConstant.canBeDeductionForOrdinary(invoiceJson, orgId);
                    }
                } else {
                    String invoiceAmount = CommonUtils.getJsonValue(invoiceJson, String.class, true, "invoiceAmount",
                        "totalAmount");
                    deduction_flag = DeductionConstant.canBeAgricInvoice(invoiceJson.getString("invoiceStatus"),
                        BigDecimalUtil.transDecimal(invoiceAmount));
                }
                calculateDeductionFlag = deduction_flag;
            }

            // The flag is written even when null, which clears any earlier value on the object.
            mainDynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deduction_flag);
            // 农产品、金税及纸质普票不更新这些字段
            if (!isAgric && !goldInvoice && !InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)) {
                // 可抵扣且抵扣状态为空：加默认值
                if ("1".equals(deduction_flag)) {
                    // The "0" default set here makes the check below true, so a deductible
                    // electronic ordinary invoice without a transport status always gets the
                    // rule-based effective tax.
                    if (StringUtils.isEmpty(mainDynamicObject.getString("transport_deduction"))) {
                        mainDynamicObject.set("transport_deduction", "0");
                    }  
                }
                // 有效税额
                // 可抵扣时：将发票上的税额带到有效税额字段
                if ("1".equals(deduction_flag)) {
                    // Full tax is copied first. For electronic ordinary invoices with transport
                    // status "0", it is then replaced by the amount calculated with the
                    // organisation's rule.
                    mainDynamicObject.set("effective_tax_amount", mainDynamicObject.get("total_tax_amount"));
                    // 非客运时候的处理
                    if ("0".equals(mainDynamicObject.getString("transport_deduction"))
                        && (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType))) {
                        BigDecimal totalAmount = invoiceJson.getBigDecimal("totalAmount");
                        // 计算规则
                        String calcRule = DeductionConstant.getOrdinaryCalcRule(orgId);
                        BigDecimal deductibleTax = DeductionConstant.calcOrdinaryEffectiveTaxAmount(totalAmount,
                            mainDynamicObject.getBigDecimal("total_tax_amount"), calcRule);
                        mainDynamicObject.set("effective_tax_amount", deductibleTax);
                    }
                } else {
                    // 设置有效税额:不可抵扣时设置成0
                    mainDynamicObject.set("effective_tax_amount", BigDecimal.ZERO);
                }
                mainDynamicObject.set("authenticate_flag", null);
            } else {
                // Agricultural, gold tax and paper ordinary invoices lose their transport status.
                mainDynamicObject.set("transport_deduction", null);
            }
            // 金税需要更新有效税额
            if (goldInvoice) {
                if (StringUtils.isEmpty(mainDynamicObject.getString("authenticate_flag"))) {
                    mainDynamicObject.set("authenticate_flag", "0");
                }
                BigDecimal effective_tax_amount = mainDynamicObject.getBigDecimal("effective_tax_amount");// 有效税额
                // 更新有效税额
                BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(invoiceJson.get("effectiveTaxAmount"));
                // When the downloaded amount is missing, zero or negative, the fallback is 6% of
                // the invoice amount. For example, 1000.00 gives 60.0000 before formatting.
                if (effectiveTaxAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    // 有效税额
                    effectiveTaxAmount = mainDynamicObject.getBigDecimal("invoice_amount")
                        .multiply(new BigDecimal("0.06"));
                }
                // A positive effective tax already on the object is kept. Only a zero or negative
                // one is filled.
                if (effective_tax_amount.compareTo(BigDecimal.ZERO) <= 0) {
                    mainDynamicObject.set("effective_tax_amount", BigDecimalUtil.format(effectiveTaxAmount));
                }
                // 不可抵扣 如果是未认证 置为零
                if ("0".equals(deduction_flag) && (StringUtils.isEmpty(mainDynamicObject.getString("authenticate_flag"))
                    || "0".equals(mainDynamicObject.getString("authenticate_flag")))) {
                    // This final override applies to a non-deductible, unauthenticated invoice. It
                    // forces zero even after the 6% fill above.
                    mainDynamicObject.set("effective_tax_amount", BigDecimal.ZERO);
                }
            }
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) // 火车票
            || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) // 飞机票
            || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {

            // 可抵扣
            if (deduction_flag == null) {
                // 判断是否可抵扣
                deduction_flag = DeductionConstant.canBeDeductionForTransport(invoiceJson, orgId);
                calculateDeductionFlag = deduction_flag;
            }
            mainDynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deduction_flag);
            // 有效税额:不可抵扣时设置成0
            if ("1".equals(deduction_flag)) {
                // 抵扣状态为空时设置默认值
                if (StringUtils.isEmpty(mainDynamicObject.getString("transport_deduction"))) {
                    mainDynamicObject.set("transport_deduction", "0");
                }
                // Transport tickets take the full tax amount as effective tax. No 3% calculation
                // is applied here.
                mainDynamicObject.set("effective_tax_amount", mainDynamicObject.get("total_tax_amount"));

            } else {
                mainDynamicObject.set("effective_tax_amount", BigDecimal.ZERO);
            }
        }
        // 可抵扣类型的发票 抵扣状态和认证状态都应该有值
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            // This runs after the type branches, so a flag they chose, or a forced "0", is kept.
            // Only a flag that is still null falls through to the tax-invoice rule.
            if (deduction_flag == null) {
                // 可抵扣
                deduction_flag = DeductionConstant.canBeDeductionForTaxInvoice(invoiceJson);
                calculateDeductionFlag = deduction_flag;
            }
            mainDynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deduction_flag);
            String authenticateFlag = mainDynamicObject.getString("authenticate_flag");
            if (StringUtils.isEmpty(authenticateFlag)) {
                mainDynamicObject.set("authenticate_flag", "0");
            }
            // 海关缴款书如果没有抵扣科目，则认证状态置空
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                && !DeductionConstant.hgjksDkBySubject(invoiceJson)) {
                // This overrides the "0" default set just above, so a customs payment book without
                // a deduction subject always ends with no authentication status.
                mainDynamicObject.set("authenticate_flag", null);
            }
        }
        // The extension flag is written only when this call did not take the stored field value.
        // Failures while writing it are ignored.
        if (!modifyDFFlag) {
            try {
                // 设置拓展字段
                setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, deduction_flag);
            } catch (Exception e) {}
        }
    }


    /**
     * 计算客运时 有效税额（保留两位小数四舍五入）
     * 
     * @param obj 发票对象
     * @return 有效税额
     */
    public static BigDecimal calculateTransportTaxAmount(DynamicObject obj) {

        if (obj == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal totalAmount = obj.getBigDecimal("total_amount");

        // 增加空值判断
        if (totalAmount == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal taxRate = new BigDecimal("0.03");// 税率 3%

        // 计算公式： 价税合计 / (1 + 税率) * 税率
        BigDecimal denominator = BigDecimal.ONE.add(taxRate);
        
        // 防止除零错误
        if (denominator.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        // Dividing at scale 10 avoids the exception a non-terminating quotient would throw. For
        // example, 103.00 / 1.03 = 100.0000000000, times 0.03 rounds to 3.00, and 100.00 gives
        // 2.91.
        BigDecimal deductibleTax = totalAmount.divide(denominator, 10, RoundingMode.HALF_UP)
            .multiply(taxRate)
            .setScale(2, RoundingMode.HALF_UP); // 最终结果再格式化
        
        return deductibleTax;
    }

    /**
     *  修改抵扣标识
     * @param mainDynamicObject
     * @return
     */
    private String getModifyDeductionFlag(DynamicObject mainDynamicObject) {
        // Any value other than "0" or "1", a missing key, or an empty or unparsable ext_info
        // yields null, which means no modified flag.
        try {
            String extInfo = mainDynamicObject.getString("ext_info");
            JSONObject extObj = JSON.parseObject(extInfo);
            String billDeductionFlag = extObj.getString(InvoiceSaveConstant.EXT_MODIFY_DEDUCTION_FLAG);
            if ("0".equals(billDeductionFlag)) {
                return "0";
            }
            // 可抵扣的
            if ("1".equals(billDeductionFlag)) {
                return "1";
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 填充农产品附件和抵扣信息
     *
     * @param invoiceType 单据类型
     * @param dynamicObject 主表对象
     * @param invoiceJson 下载的发票json
     */
    public void setDownAgricData(Long invoiceType, DynamicObject dynamicObject, JSONObject invoiceJson) {
        // agricDown表示是通过农产品明细下载的
        if (!"agricDown".equals(invoiceJson.getString("downResource"))) {
            // Only invoices downloaded through the agricultural detail list are handled. Anything
            // else is left untouched.
            return;
        }
        if (InputInvoiceTypeEnum.canSmallScaleSpecialType(invoiceType)
            || InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            // 农产品采购发票标记
            dynamicObject.set("purchase_ticket", invoiceJson.getString("farmProductType"));
            dynamicObject.set("agric_handle_status", invoiceJson.getString("processingStatus"));
            // 如果认证未空则置为未认证
            String authenticateFlag = dynamicObject.getString("authenticate_flag");
            // The local variable keeps the value read before this default, so the purpose check
            // below still treats an originally empty status as empty.
            if (StringUtils.isEmpty(authenticateFlag)) {
                dynamicObject.set("authenticate_flag", "0");
            }
            if (StringUtils.isNotEmpty(invoiceJson.getString("effectiveTaxAmount"))) {
                dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effectiveTaxAmount"));
            }
            // 处理状态为1时
            if ("1".equals(invoiceJson.getString("processingStatus"))) {
                // 部分农产品金额
                if (StringUtils.isNotEmpty(invoiceJson.getString("selfProducedAmount"))) {
                    dynamicObject.set("agric_partial_amount", invoiceJson.getBigDecimal("selfProducedAmount"));
                }
                // 预处理类型
                dynamicObject.set("agric_prehandletype", invoiceJson.getString("processType"));
                // 认证状态为空、0或4，且处理类型为2
                if ((StringUtils.isEmpty(authenticateFlag) || "0".equals(authenticateFlag)
                    || "4".equals(authenticateFlag)) && "2".equals(invoiceJson.getString("processType"))) {
                    // 设置用途
                    dynamicObject.set("deduction_purpose", "2");
                }
            }
            if ("rim_invoice".equals(dynamicObject.getDataEntityType().getName())) {
                // This marker makes setAgricData return early for this invoice.
                setExtInfo(dynamicObject, InvoiceSaveConstant.EXT_AGRIC_DOWN_FLAG, "1");//设置入库农产品明细下载标识
                // For rim_invoice the cached flag is replaced by the bill flag. Other entities
                // keep whatever an earlier call cached.
                calculateDeductionFlag =getBillDeductionFlag(dynamicObject, CollectTypeEnum.PC_SHUIPAN.getCode());
            }
            String deductionFlag;
            if(calculateDeductionFlag==null){
                // The fallback is judged on the downloaded total tax amount and invoice status.
                // Its result is cached for later calls.
                deductionFlag=DeductionConstant.canBeAgricInvoice(invoiceJson.getString("invoiceStatus"), invoiceJson.getBigDecimal("totalTaxAmount"));
                calculateDeductionFlag=deductionFlag;
            }else {
                deductionFlag=calculateDeductionFlag;
            }

            dynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deductionFlag);
            if ("rim_invoice".equals(dynamicObject.getDataEntityType().getName())) {
                setExtInfo(dynamicObject,InvoiceSaveConstant.EXT_DEDUCTION_FLAG,dynamicObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
            }
            if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                dynamicObject.set("transport_deduction", null);
            }
        }
    }

    /**
     * 设置增值台账上的是否农产品
     *
     * @param mainObject main
     * @param invoiceObject rim_invoice_sub
     * @param invoiceJson json
     */
    public void setAgricData(DynamicObject mainObject, DynamicObject invoiceObject, JSONObject invoiceJson) {
        // 农产品附件状态
        String agricHandleStatus = mainObject.getString("agric_handle_status");
        // Statuses "1" and "3" are kept as they are, and nothing is recalculated.
        if ("1".equals(agricHandleStatus) || "3".equals(agricHandleStatus)) {
            return;
        }
        // 明细下载的不在此处理
        try {
            String extInfo = mainObject.getString("ext_info");
            JSONObject extObj = JSON.parseObject(extInfo);
            String billDeductionFlag = extObj.getString(InvoiceSaveConstant.EXT_AGRIC_DOWN_FLAG);
            if ("1".equals(billDeductionFlag)) {
                return;
            }
        } catch (Exception e) {}

        // 发票日期不早于农产品起始日期
        Date invoiceDate = mainObject.getDate("invoice_date");
        // A missing invoice date counts as earlier than the agricultural start date.
        boolean invoiceDateFlag = invoiceDate != null && invoiceDate.compareTo(DeductionConstant.AGRIC_START_DATE) >= 0;
        String collectType = invoiceJson.getString("collect_type");
        if (InputInvoiceTypeEnum.canSmallScaleSpecialType(invoiceType)) {
            // 销方类型 小规模纳税人 = 2
            String salerType = invoiceObject.getString("saler_type");
            // When the seller is not small-scale ("2") or the date is too early, both agricultural
            // fields are cleared.
            if (!"2".equals(salerType) || !invoiceDateFlag) {
                setAgricFiled(mainObject, invoiceObject, null, null, collectType, invoiceJson);
                return;
            }
            // 农产品采购发票
            String specialTypeMark = mainObject.getString("special_type_mark");
            boolean isSpecialTypeMark = false;
            // 小规模纳税人出具的增值税（电子专用）
            if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                && StringUtils.isEmpty(mainObject.getString("electronic_no")))) {
                // Electronic special invoices, and paper special invoices without an electronic
                // number, count as marked whatever special_type_mark holds.
                isSpecialTypeMark = true;
            } else {
                isSpecialTypeMark = SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS.getCode().equals(specialTypeMark);
            }
            boolean isAgricItems = getAgricItems(invoiceObject, false);
            // 标识是农产品
            if (isSpecialTypeMark && isAgricItems) {
                // 农产品采购发票
                setAgricFiled(mainObject, invoiceObject, "2", "0", collectType, invoiceJson);
            } else {
                setAgricFiled(mainObject, invoiceObject, null, null, collectType, invoiceJson);
            }
        } else if (InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            // 农产品销售发票标记
            String specialTypeMark = mainObject.getString("special_type_mark");
            boolean isSpecialTypeMark = false;
            boolean isAgricItems = false;
            // 普票
            if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                && StringUtils.isEmpty(mainObject.getString("electronic_no")))) {
                // A purchase mark sets handle status "2" before the date check, so the start date
                // does not apply to it.
                if (SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode().equals(specialTypeMark)) {
                    setAgricFiled(mainObject, invoiceObject, null, "2", collectType, invoiceJson);
                    return;
                }
                if (!invoiceDateFlag) {
                    setAgricFiled(mainObject, invoiceObject, null, null, collectType, invoiceJson);
                    return;
                }
                // This is always true here, because the purchase mark already returned above. The
                // result rests on the item lines alone.
                isSpecialTypeMark = !SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode()
                    .equals(specialTypeMark);
                isAgricItems = getAgricItems(invoiceObject, true);
                if (isSpecialTypeMark && isAgricItems) {// 农产品销售
                    setAgricFiled(mainObject, invoiceObject, "1", "0", collectType, invoiceJson);
                } else {
                    setAgricFiled(mainObject, invoiceObject, null, null, collectType, invoiceJson);
                }
                return;
            }
            // 其他发票
            if (SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode().equals(specialTypeMark)
                || SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode().equals(specialTypeMark)) {
                setAgricFiled(mainObject, invoiceObject, null, "2", collectType, invoiceJson);
                return;
            }
            setAgricFiled(mainObject, invoiceObject, null, null, collectType, invoiceJson);
        }
    }

    /**
     * 获取商品行是否有农产品
     * 
     * @param invoiceObject 发票对象
     * @param isSelfproduced 是否自产
     * @return 农产品
     */
    private boolean getAgricItems(DynamicObject invoiceObject, boolean isSelfproduced) {
        DynamicObjectCollection collection = (DynamicObjectCollection)invoiceObject.get("items");
        // With no item lines, the invoice never counts as agricultural.
        if (CollectionUtils.isEmpty(collection)) {
            return false;
        }
        boolean isAgricItems = false;
        for (DynamicObject item : collection) {
            // For non-self-produced items this stays true, so only goods code and tax rate decide.
            // Self-produced items also need zero-rate flag "1".
            boolean zeroTaxFlag = true;
            boolean agricItems;
            // 自产
            if (isSelfproduced) {
                // 是否是零税率标识
                zeroTaxFlag = "1".equals(item.getString("zerotaxrate_flag"));
                agricItems = DeductionUtils.isAgricItems(item.getString("goods_code"));
            } else {
                agricItems = DeductionUtils.isAgricItems(item.getString("goods_code"), item.getString("tax_rate"));
            }
            // 有农产品不查询下一条数据
            if (agricItems && zeroTaxFlag) {
                isAgricItems = agricItems;
                break;
            }
        }
        return isAgricItems;
    }

    /**
     * 增值台账部分字段设置
     *
     * @param mainObject main表
     * @param invoiceObject invoiceObject
     * @param purchaseTicket purchaseTicket
     * @param agricHandleStatus agricHandleStatus
     * @param collectType collectType
     * @param invoiceJson invoiceJson
     */
    private void setAgricFiled(DynamicObject mainObject,DynamicObject invoiceObject,
        String purchaseTicket,
        String agricHandleStatus, String collectType,
        JSONObject invoiceJson) {

        // Both objects receive the same values. A null here clears any earlier agricultural
        // marking.
        mainObject.set("purchase_ticket", purchaseTicket);
        mainObject.set("agric_handle_status", agricHandleStatus);
        invoiceObject.set("purchase_ticket", purchaseTicket);
        invoiceObject.set("agric_handle_status", agricHandleStatus);

        // Deduction is reconsidered only for an agricultural sale ticket ("1") or handle status
        // "2".
        if ("1".equals(purchaseTicket) || "2".equals(agricHandleStatus)) {
            // 发票红蓝状态
            String invoiceStatus = mainObject.getString("invoice_status");
            // Only statuses "0" and "7" together with a non-negative amount lead to deductible
            // "1". Anything else gets "0".
            boolean invoiceStatusFlag = "0".equals(invoiceStatus) || "7".equals(invoiceStatus);
            // 金额（蓝票）
            boolean isBlue = BigDecimalUtil.transDecimal(mainObject.get("invoice_amount"))
                .compareTo(BigDecimal.ZERO) >= 0;
            // 是否可抵扣
            String deductionFlag = getBillDeductionFlag(mainObject, collectType);
            if(deductionFlag == null){//原单据无抵扣标识时取修改的抵扣标识
                deductionFlag = getModifyDeductionFlag(mainObject);
            }
            // An existing bill or modified flag is left as it is. The flag and its extension copy
            // are set only when both are absent.
            if (deductionFlag == null) {
                // 填充抵扣标识
                if (invoiceStatusFlag && isBlue) {
                    mainObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
                    invoiceObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
                    // 若认证空 则置为未认证
                    String authenticateFlag = mainObject.getString("authenticate_flag");
                    if (StringUtils.isEmpty(authenticateFlag)) {
                        mainObject.set("authenticate_flag", "0");
                        invoiceObject.set("authenticate_flag", "0");
                    }
                    setExtInfo(mainObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG,
                            mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
                } else {
                    mainObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
                    invoiceObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
                    setExtInfo(mainObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG,
                        mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
                }
            }
            updateTranFlag(mainObject, invoiceObject);
        }
        if ("2".equals(agricHandleStatus)) {
            // 下载的有效税额
            BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(invoiceJson.get("effectiveTaxAmount"));
            // When no downloaded amount is present, the fallback is 9% of the invoice amount at
            // two decimals, rounded half up. For example, 333.33 gives 30.00.
            if (effectiveTaxAmount.compareTo(BigDecimal.ZERO) <= 0) {
                // 没有有效税额时取发票金额*9%
                effectiveTaxAmount = mainObject.getBigDecimal("invoice_amount").multiply(new BigDecimal("0.09"))
                    .setScale(2, RoundingMode.HALF_UP);
            }
            // 填充有效税额
            mainObject.set("effective_tax_amount", BigDecimalUtil.format(effectiveTaxAmount));
            invoiceObject.set("effective_tax_amount", BigDecimalUtil.format(effectiveTaxAmount));
            // 用途默认为抵扣类
            mainObject.set("deduction_purpose", "1");
            invoiceObject.set("deduction_purpose", "1");
            updateTranFlag(mainObject, invoiceObject);
        }
    }

    /**
     * This uses the instance field invoiceType, not the type passed to setDownAgricData.
     */
    private void updateTranFlag(DynamicObject mainObject, DynamicObject invoiceObject) {
        // 不是客运字段需要置为空
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            mainObject.set("transport_deduction", null);
            invoiceObject.set("transport_deduction", null);
        }
    }
}
